/*
 * Fits an object when at least one object selected by the source query reaches it through the
 * reference path. Only the untraced live fits does real work: it runs a fresh select in the
 * context, combining the source query with a reference-access condition on the checked object. The
 * cached variants answer false, and the traced variant throws.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

/**
 * Query which fits an object if some object matching the source query
 * refers to it through the path.
 */
public class ExistsQuery implements Query, Serializable {
    static final long serialVersionUID = 1647823423956422028L;

    private final Query source;
    /**
     * Reference followed from the source objects; its result pool is the pool that this query
     * reports.
     */
    private final Reference path;
    
    /**
     * Returns a query
     * @return a query
     */
    public Query getExistsQuery() {
        return source;
    }
    
    public Reference getPath() {
        return path;
    }

    public ExistsQuery(Query source, Reference path) {
        this.source = source;
        this.path = path;
    }
    
    public OmeaPool getPool() {
        return path.getResultPool();
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // Builds the combined query with the Queries helpers and asks only whether the result has
        // a first element, so the query fits as soon as one source object matches.
        return ctx.select(Queries.and(source, Queries.refAccess(path, obj))).hasNext();
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        // Cached evaluation does not run the select and reports no match for every object.
        return false;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        // Tracing is not offered for this query, so this call always throws OmeaException.
        throw new OmeaException("Following operation is not supported");
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        // Like the untraced cached variant, this reports no match and leaves the tracer untouched.
        return false;
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }
}

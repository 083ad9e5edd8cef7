/*
 * Inverts a single sub-query: each evaluation method forwards the context, object and tracer to it
 * and negates the boolean it returns, while the pool comes straight from the sub-query.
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
import torn.omea.utils.QueryUtils;

/**
 * Query which returns true if sub-query return false.
 */
public class Negative implements Query, Serializable {

    static final long serialVersionUID = 8459041607154224872L;
    /**
     * Sub-query whose answer is inverted; it must be non-null, since every method calls it
     * directly.
     */
    private final Query query;
    
    /** Returns sub-query. */
    public Query getA() {
        return this.query;
    }
    /** Creates Negative sub-query. */
    public Negative(Query query) {
        this.query = query;
    }
    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // Exceptions from the sub-query propagate unchanged rather than being negated into a
        // result.
        return !query.fits(ctx, obj);
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        // Negates whatever the sub-query's cached evaluation answers, so a sub-query that reports
        // false from its cache makes this one fit.
        return !query.fitsCached(ctx, obj);
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        // The tracer is passed to the sub-query unchanged, so negation adds no accesses of its
        // own.
        return !query.fits(ctx, obj, tracer);
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return !query.fitsCached(ctx, obj, tracer);
    }
    
    public OmeaPool getPool() {
        // Negation does not change which objects are checked, so the sub-query's pool is reported
        // as-is.
        return query.getPool();
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }
}

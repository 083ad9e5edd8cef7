/*
 * Combines two sub-queries with a short-circuit AND: each evaluation method asks the first query
 * and consults the second only when the first fits, passing along the same context, object and
 * tracer.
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
 * Query which returns true if both sub-queries return true.
 */
public class Conjunction implements Query, Serializable {

    static final long serialVersionUID = 1963420492505612812L;
    /**
     * Callers must pass non-null sub-queries, because the methods call into them without any null
     * check.
     */
    private final Query first;
    private final Query second;
    
    
    /**
     * Returns first sub-query.
     * @return a sub-query.
     */
    public Query getA() {
        return first;
    }

    /**
     * Returns second sub-query.
     * @return a sub-query.
     */
    public Query getB() {
        return second;
    }


    public Conjunction(Query first, Query second) {
        this.first = first;
        this.second = second;
    }

    public OmeaPool getPool() {
        // Prefers the first sub-query's pool and falls back to the second's only when the first
        // reports null; the result may still be null.
        OmeaPool result = first.getPool();
        return result != null ? result : second.getPool();
    }

    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // When the first sub-query does not fit, the second is never evaluated, so its exceptions
        // and lookups are skipped for that object.
        return first.fits(ctx, obj) && second.fits(ctx,obj);
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        // The cached check short-circuits the same way, so a second sub-query whose data is
        // unavailable is reached only after the first fits.
        return first.fitsCached(ctx, obj) && second.fitsCached(ctx,obj);
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        // The second sub-query sees the tracer only when the first fits, so a first miss leaves
        // the second untraced.
        return first.fits(ctx, obj, tracer) && second.fits(ctx,obj, tracer);
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return first.fitsCached(ctx, obj, tracer) && second.fitsCached(ctx,obj, tracer);
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }
}

/*
 * A constant query: every evaluation method returns the boolean given at construction, ignoring
 * context, object and tracer, and performs no data lookups.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

/**
 * Declares query which returns certain boolean value every time.
 */
public class FixedQuery implements Query, Serializable {
    static final long serialVersionUID = -168130095367213690L;
    /**
     * Pool reported by getPool; it is only stored and plays no part in evaluation, so it may be
     * whatever the caller passed, including null.
     */
    private final OmeaPool pool;
    /**
     * Answer for every object: true makes every object fit, and false makes none fit.
     */
    private final boolean result;
    
    public FixedQuery(OmeaPool pool, boolean result) {
        this.pool = pool;
        this.result = result;
    }
    
    public boolean getResult() {
        return result;
    }
    
    public OmeaPool getPool() {
        return pool;
    }

    /**
     * No lookups happen, so the live variants declare no OmeaException at all.
     */
    public boolean fits(OmeaContext ctx, OmeaObjectId obj) {
        return result;
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        return result;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) {
        return result;
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return result;
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }
}

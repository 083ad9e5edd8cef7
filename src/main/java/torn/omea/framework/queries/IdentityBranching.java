/*
 * Fits an object when two references, each evaluated from that object, give equal results. Every
 * evaluation variant fetches both results the same way, cached or live and optionally traced. The
 * results are then compared with the same null-aware equality.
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
 * Query which checks whether the left and the right reference give equal results.
 */
public class IdentityBranching implements Query, Serializable {

    static final long serialVersionUID = -9134675772942802142L;

    /**
     * Both references are evaluated for every check, left before right.
     */
    private final Reference left;
    private final Reference right;
    
    /**
     * Returns the left reference.
     * @return The left reference.
     */
    public Reference getLeft() {
        return this.left;
    }

    /**
     * Returns the right reference.
     * @return The right reference.
     */
    public Reference getRight() {
        return this.right;
    }

    public IdentityBranching(Reference left, Reference right) {
        this.left = left;
        this.right = right;
    }
    
    public OmeaPool getPool() {
        // Uses the left reference's pool, or the right one's when the left reports null.
        OmeaPool result = left.getPool();
        return result != null ? result : right.getPool();
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        Object l = left.getCachedResult(ctx, obj);
        Object r = right.getCachedResult(ctx, obj);
        // Null-aware equality: both null fits, exactly one null does not, and otherwise the left
        // value's equals decides; for example, left null with right null gives true, and a
        // non-null left with a null right gives false.
        return l != null ? l.equals(r) : r == null;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // Both results are fetched before comparing, so an exception from the right reference
        // surfaces even when the left result is null.
        Object l = left.getResult(ctx, obj);
        Object r = right.getResult(ctx, obj);
        return l != null ? l.equals(r) : r == null;
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        // The same tracer is handed to both reference evaluations, so it sees the accesses of both
        // sides.
        Object l = left.getCachedResult(ctx, obj, tracer);
        Object r = right.getCachedResult(ctx, obj, tracer);
        return l != null ? l.equals(r) : r == null;
    }

    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        Object l = left.getResult(ctx, obj, tracer);
        Object r = right.getResult(ctx, obj, tracer);
        return l != null ? l.equals(r) : r == null;
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }
}

/*
 * Base for binary comparisons whose left operand is an Attribute and whose right operand is a
 * function model, both evaluated for the same object. The four fits variants differ only in how
 * the operands are fetched, cached or live and with or without a tracer. Each variant then passes
 * the pair to the subclass's fitsGeneric, which alone decides the outcome.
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
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

/**
 * Abstract Base class of simple queries comparing ordered/comparables Omea types.
 */
public abstract class AttributeCompare implements Query, Serializable {
    
	/**
	 * Attribute for the left operand, evaluated before the right one in every fits variant.
	 */
	private final Attribute left;
    /**
     * Function model for the right operand, evaluated against the same context and object as the
     * left operand.
     */
    private final OmeaFunctionModel right;
    private static final long serialVersionUID = -8134682988904284634L;
    
    /**
     * A Attribute in first argument of comparison.
     */
    protected AttributeCompare(Attribute left, OmeaFunctionModel right) {
        this.left = left;
        this.right = right;
    }
    
    /** @return a Attribute which is first argument of comparison. */
    public Attribute getLeft() {
        return left;
    }
    
    /** @return a function model which is second argument of comparison. */
    public OmeaFunctionModel getRight() {
        return right;
    }
    
    /** @return an OMEA pool from which query arguments comes from. */
    public OmeaPool getPool() {
        // The left attribute's pool wins; the right model's pool is used only when the left one
        // reports null.
        OmeaPool result = left.getPool();
        return result != null ? result : right.getPool();
    }
    
    /**
     * Receives the two raw operand values, either of which may be null, so each subclass must
     * handle null and the operand types itself.
     */
    protected abstract boolean fitsGeneric(Object l, Object r);

    /**
     * Both operands are fetched before fitsGeneric runs, left first, so an exception from either
     * propagates even when the comparison would not need that value.
     */
    public boolean fitsCached(OmeaContext context, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        Object l = left.getCachedResult(context, obj);
        Object r = right.getCachedResult(context, obj);
        return fitsGeneric(l, r);
    }
    
    public boolean fits(OmeaContext context, OmeaObjectId obj) throws OmeaException {
        Object l = left.getResult(context, obj);
        Object r = right.getResult(context, obj);
        return fitsGeneric(l, r);
    }
    
    public boolean fitsCached(OmeaContext context, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        Object l = left.getCachedResult(context, obj, tracer);
        Object r = right.getCachedResult(context, obj, tracer);
        return fitsGeneric(l, r);
    }
    
    /**
     * Works like the untraced variant, except that both operand evaluations receive the same
     * tracer.
     */
    public boolean fits(OmeaContext context, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        Object l = left.getResult(context, obj, tracer);
        Object r = right.getResult(context, obj, tracer);
        return fitsGeneric(l, r);
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }
    
}

/*
 * Fits an object when the function model yields a non-null value for it; the four variants differ
 * only in whether that value is fetched cached or live and whether a tracer is passed along.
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
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public class IsNotNull implements Query, Serializable {
    
    static final long serialVersionUID = 690744499422192239L;
    /**
     * Expression evaluated for each checked object; any non-null result fits, whatever its type or
     * content.
     */
    private final OmeaFunctionModel exp;
    
    /**
     * Returns an expression which is checked against null.
     * @return An expression.
     */
    public OmeaFunctionModel getExpression() {
        return exp;
    }
    
    public IsNotNull(OmeaFunctionModel exp) {
        this.exp = exp;
    }
 
    public OmeaPool getPool() {
        // Reports the expression's pool, since the expression is the only operand.
        return exp.getPool();
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        // Exceptions from the cached lookup propagate unchanged instead of being turned into a
        // match or a miss.
        Object value = exp.getCachedResult(ctx, obj);
        return value != null;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // Only the expression's result matters; the object itself is never inspected directly.
        Object value = exp.getResult(ctx, obj);
        return value != null;
    }
 
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        // The tracer is forwarded untouched to the expression evaluation.
        Object value = exp.getCachedResult(ctx, obj, tracer);
        return value != null;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        // Same null test as the untraced variant, with the tracer passed to the expression.
        Object value = exp.getResult(ctx, obj, tracer);
        return value != null;
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

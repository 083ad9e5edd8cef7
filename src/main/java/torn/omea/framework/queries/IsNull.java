/*
 * Fits an object when the function model yields null for it, the exact complement of the non-null
 * test; the four variants differ only in how the value is fetched, cached or live and optionally
 * traced.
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

public class IsNull implements Query, Serializable {
    static final long serialVersionUID = 8240255938520428643L;
    /**
     * Expression evaluated for each checked object; only a null result fits, and any other value,
     * whatever its content, does not.
     */
    private final OmeaFunctionModel exp;
    
    /**
     * Returns an expression which is checked against null.
     * @return An expression.
     */
    public OmeaFunctionModel getExpression() {
        return exp;
    }

    public IsNull(OmeaFunctionModel exp) {
        this.exp = exp;
    }
    
    public OmeaPool getPool() {
        // Reports the expression's pool, since the expression is the only operand.
        return exp.getPool();
    }

    public boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException {
        // Exceptions from the live lookup propagate rather than counting as null, so a failed
        // lookup neither fits nor fails.
        Object value = exp.getResult(ctx, obj);
        return null == value;
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException {
        // The cached lookup is used as-is; whatever value it yields for the object, null fits and
        // anything else does not.
        Object value = exp.getCachedResult(ctx, obj);
        return null == value;
    }
    
    public boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException {
        // The tracer is forwarded untouched to the expression evaluation.
        Object value = exp.getResult(ctx, obj, tracer);
        return null == value;
    }
    
    public boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        // Same null test as the untraced cached variant, with the tracer passed to the expression.
        Object value = exp.getCachedResult(ctx, obj, tracer);
        return null == value;
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

package torn.omea.framework.queries;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

/**
 * A class implementing comparison operation =
 */
public class IsEqual extends AttributeCompare {
    
    private static final long serialVersionUID = 4820887404739967403L;
    
    /**
     * A Attribute in first argument of comparison.
     */
    public IsEqual(Attribute left, OmeaFunctionModel right) {
        super(left, right);
    }

    /**
     * Null equals only null; otherwise the left value's equals decides.
     */
    protected boolean fitsGeneric(Object l, Object r) { 
        return l != null ? l.equals(r) : r == null;
    }

}

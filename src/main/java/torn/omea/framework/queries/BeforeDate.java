/*
 * Matches an object when the date from the left attribute falls on an earlier calendar day than
 * the value of the right function, or on the same day if orEqual is set; AttributeCompare supplies
 * both values to fitsGeneric.
 */
package torn.omea.framework.queries;

import java.util.Calendar;
import java.util.Date;

import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;

public class BeforeDate extends AttributeCompare {
    private static final long serialVersionUID = -112020667189414694L;
    /**
     * When true, a left date on the same calendar day as the right one also fits.
     */
    private final boolean orEqual;
    
    public BeforeDate(Attribute left, OmeaFunctionModel right, boolean orEqual) {
        super(left, right);
        this.orEqual = orEqual;
    }
    
    public boolean canBeEqual() {
        return orEqual;
    }

    protected boolean fitsGeneric(final Object left, final Object right) {
        // A missing left date never fits, while a missing right bound lets any present left date
        // fit.
        if (null == left) return false;
        if (null == right) return true;
        
        // Only YEAR and DAY_OF_YEAR in the default time zone count, so the time of day is ignored;
        // both values must be Date instances or the casts throw.
        final Calendar c = Calendar.getInstance();
        c.setTime((Date) left);
        final int ly = c.get(Calendar.YEAR);
        final int ld = c.get(Calendar.DAY_OF_YEAR);
        
        c.setTime((Date) right);
        final int ry = c.get(Calendar.YEAR);
        final int rd = c.get(Calendar.DAY_OF_YEAR);
        // Year decides first, then day of year: left day 63 against right day 64 of the same year
        // gives true, and a later left year gives false whatever the days.
        if (ly < ry) return true;
        if (ly > ry) return false;
        if (ld < rd) return true;
        return orEqual && (ld == rd);
    }

}

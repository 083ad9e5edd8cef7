/*
 * Tests a string produced by a function model against a template in which '%' matches any run of
 * characters and '_' matches exactly one. Case may optionally be ignored. Each of the four
 * evaluation methods fetches the value, cached or live and with or without a tracer, and passes it
 * to a recursive matcher. The matcher walks the template and the string together and backtracks
 * only at '%'. A null value never matches.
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

/**
 * Query which checks if left operator like the right one. The right operator
 * can contain any sequence of characters ('%' corresponds to any sequence
 * of characters and '_' represents any one char.
 */
public class IsLike implements Query, Serializable {

    static final long serialVersionUID = 5035427524652311508L;
    private final OmeaFunctionModel exp;
    private final String template;
    /**
     * When false, characters are compared after Character.toLowerCase on both sides, one character
     * at a time.
     */
    private final boolean caseSensitive;
    
    /** @return Omea function operating on left operand of like query. */
    public OmeaFunctionModel getExp() {
        return exp;
    }

    /**
     * Determines how case-sensitive is operation of like comparison.
     * 
     * @return if comparison operation is case sensitive.
     */
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    /**
     * An expression working as template describing which objects
     * should fit query. Template can contain following special characters:
     * '%' - corresponds to any sequence of characters
     * '_' - represents any one char.
     */
    public String getTemplate() {
        return this.template; 
    }



    public IsLike(OmeaFunctionModel exp, String template, boolean caseSensitive) {
        this.exp = exp;
		this.template = template;
        this.caseSensitive = caseSensitive; 
        // Checked only when assertions are enabled; the model's result class must be exactly
        // String, since the fits methods cast the value to String.
        assert exp.getResultClass() == String.class;
	}
	
    public OmeaPool getPool() {
        return exp.getPool();
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId objectToCheck)  throws OmeaObjectUnavailableException {
    	String expVal = (String) exp.getCachedResult(ctx, objectToCheck);
    	return isLike(expVal, template, caseSensitive);
    }

    public boolean fits(OmeaContext ctx, OmeaObjectId objectToCheck) throws OmeaException {
        String expVal = (String) exp.getResult(ctx, objectToCheck);
        return isLike(expVal, template, caseSensitive);
    }

    public boolean fitsCached(OmeaContext ctx, OmeaObjectId objectToCheck, AccessionTracer tracer)  throws OmeaObjectUnavailableException {
    	String expVal = (String) exp.getCachedResult(ctx, objectToCheck, tracer);
    	return isLike(expVal, template, caseSensitive);
    }

    public boolean fits(OmeaContext ctx, OmeaObjectId objectToCheck, AccessionTracer tracer) throws OmeaException {
        String expVal = (String) exp.getResult(ctx, objectToCheck, tracer);
        return isLike(expVal, template, caseSensitive);
    }

    private static boolean isLike(String str, String pattern, boolean cs) {
        // A null value never fits; otherwise matching starts at position 0 of both strings, with
        // the case flag inverted into ignore_case.
        return str != null && IsLike.isLike(str, 0, pattern, 0, !cs);
    }

	/**
	 * Matches string from pos_string against template from pos_template and returns true only if
	 * the whole remainder of both is consumed. Example: template "a%c" and string "abxc": 'a'
	 * matches, '%' fast-forwards to the 'c' at index 3, and the recursive call from (3, 2) matches
	 * 'c' and ends with both strings exhausted, so the result is true.
	 */
	private static boolean isLike(String string, int pos_string, String template, int pos_template, boolean ignore_case) {
		int lng_string = string.length();
		int lng_template = template.length();
		
		// An empty remaining template matches only an empty remaining string; this is checked at
		// the end.
		if (pos_template != lng_template){
			// Steps both positions in lockstep while both have characters left; '%' leaves this
			// loop only by returning.
			for (; pos_template < lng_template && pos_string < lng_string; ++pos_template, ++pos_string) {
				char c_template = template.charAt(pos_template);
				switch (c_template){
				case '%':  {
					// A trailing '%' matches whatever remains of the string, including nothing.
					if (++pos_template == lng_template) return true;
					c_template = template.charAt(pos_template);
					// When a literal follows '%', the scan skips string characters until that
					// literal appears, which avoids a recursive call for every position.
					boolean fast_fwd = (c_template != '_' && c_template != '%');
					while (pos_string < lng_string) {
						if (fast_fwd) {
							if (ignore_case) {
								while (pos_string < lng_string && (Character.toLowerCase(string.charAt(pos_string)) != Character.toLowerCase(c_template) )) ++pos_string;
							}
							else {
								while (pos_string < lng_string && string.charAt(pos_string) != c_template) ++pos_string;
							}
						}
						// Tries to match the template after '%' from the current string position;
						// on failure, '%' absorbs one more character and the search resumes.
						if (isLike(string, pos_string, template, pos_template, ignore_case)) return true;
						++pos_string;
					}
					// No split of the remaining string let the rest of the template match.
					return false;
				}
				// '_' consumes exactly one string character; the loop condition guarantees that
				// one exists.
				case '_':
					break;
				// A literal must equal the current character, or equal it after lowercasing when
				// case is ignored.
				default:
					if (ignore_case) {
						if (Character.toLowerCase(c_template) != Character.toLowerCase(string.charAt(pos_string))) return false;
					}
					else {
						if (c_template != string.charAt(pos_string)) return false;
					}
					break;
				}
			}
			// The template ran out first or together with the string, so the match holds only if
			// the string is also exhausted.
			if (lng_template == pos_template) return lng_string == pos_string;
			
			// The string ran out first: only '%' characters, which can match nothing, may remain,
			// so a leftover '_' or literal fails.
			while (pos_template < lng_template) {
				if (template.charAt(pos_template++) != '%') return false;
			}
			return true;
		}
		return pos_template == lng_template && pos_string == lng_string;
    }
    
    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

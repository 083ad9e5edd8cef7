/*
 * Static helpers for null-safe equality and for testing strings for emptiness.
 */
package torn.omea.utils;

public class JavaUtils {

	/** Null-safe equality. */
	public static boolean eq(Object o1, Object o2) {
		// eq(null, null) is true, and a null first argument never reaches equals.
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static boolean neq(Object o1, Object o2) {
		return !eq(o1, o2);
	}

	/** True for null or "". */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}

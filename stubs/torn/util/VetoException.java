/*
 * Stand-in for the class of the same name in the maker's torn.util library,
 * which is not published; only what Omea calls.
 */
package torn.util;

/** Thrown by a listener that refuses a change. */
public class VetoException extends Exception {
	static final long serialVersionUID = 1L;
}

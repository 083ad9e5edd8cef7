/*
 * Stand-in for the class of the same name in the maker's torn.util library,
 * which is not published; only what Omea calls.
 */
package torn.util;

/** Mutable int holder. */
public class Int {
	public int value;

	public Int(int value) {
		this.value = value;
	}
}

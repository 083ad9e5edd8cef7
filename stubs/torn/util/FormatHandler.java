/*
 * Stand-in for the handler type returned by FormatHandlers in the maker's
 * torn.util library, which is not published; only what Omea calls.
 */
package torn.util;

import java.text.ParseException;

/** Parses the text form of a value back into the value. */
public interface FormatHandler {
	Object parse(String text) throws ParseException;
}

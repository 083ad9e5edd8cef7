/*
 * Stand-in for the class of the same name in the maker's torn.util library,
 * which is not published; only what Omea calls.
 */
package torn.util;

import java.util.ArrayList;

public class TextUtils {

	/** Splits the text at each separator; empty parts are kept. */
	public static String[] split(String text, char separator) {
		ArrayList parts = new ArrayList();
		int start = 0;
		for (int i = text.indexOf(separator); i != -1; i = text.indexOf(separator, start)) {
			parts.add(text.substring(start, i));
			start = i + 1;
		}
		parts.add(text.substring(start));
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}

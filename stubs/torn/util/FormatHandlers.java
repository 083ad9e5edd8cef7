/*
 * Stand-in for the class of the same name in the maker's torn.util library,
 * which is not published; only what Omea calls.
 */
package torn.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

public class FormatHandlers {

	/**
	 * Handler parsing the toString() text of a value of the class, for classes
	 * with a constructor taking that text (String, the number classes, Boolean).
	 */
	public static FormatHandler formatHandlerForClass(final Class clazz) {
		final Constructor constructor;
		try {
			constructor = clazz.getConstructor(new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("No format handler for " + clazz.getName());
		}
		return new FormatHandler() {
			public Object parse(String text) throws ParseException {
				try {
					return constructor.newInstance(new Object[] { text });
				} catch (InvocationTargetException e) {
					throw new ParseException(text + ": " + e.getCause(), 0);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}

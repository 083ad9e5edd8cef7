/*
 * Finds a bean's getter or setter by capitalizing the property name and adding get or set in
 * front, then calls it. Checked reflection exceptions are turned into unchecked ones.
 */
package torn.omea.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Access to bean properties through their get/set methods.
 */
public class ReflectionUtils {

	private static String property(String slot) {
		// For slot "name" this gives "Name"; an empty slot throws from charAt.
		return Character.toUpperCase(slot.charAt(0)) + slot.substring(1);
	}

	/** Finds the public method get&lt;Slot&gt;(). */
	public static Method getGetter(Class clazz, String slot, Class type) {
		try {
			// getMethod matches only public methods, inherited ones included; a missing getter
			// becomes a RuntimeException naming the slot and class.
			return clazz.getMethod("get" + property(slot), new Class[0]);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("No getter of " + slot + " in " + clazz.getName(), e);
		}
	}

	/** Finds the public method set&lt;Slot&gt;(type). */
	public static Method getSetter(Class clazz, String slot, Class type) {
		try {
			return clazz.getMethod("set" + property(slot), new Class[] { type });
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("No setter of " + slot + " in " + clazz.getName(), e);
		}
	}

	public static Object invoke(Method method, Object target, Object[] args) {
		try {
			return method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Unwraps what the called method threw, so its runtime exceptions and errors reach the
			// caller unchanged and only checked causes get wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}
}

/*
 * Stand-in for the class of the same name in the maker's torn.dynamic library,
 * which is not published; only what Omea calls.
 */
package torn.dynamic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Call of a public method without arguments on a target object. */
public class MethodInvocation {
	private final Object target;
	private final Method method;

	public MethodInvocation(Object target, String methodName) {
		this.target = target;
		try {
			this.method = target.getClass().getMethod(methodName, new Class[0]);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(methodName + " in " + target.getClass().getName());
		}
	}

	void invoke() {
		try {
			method.invoke(target, new Object[0]);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Stand-in for the class of the same name in the maker's torn.dynamic library,
 * which is not published; only what Omea calls.
 */
package torn.dynamic;

public class Dynamic {

	/** Runnable performing the invocation each time it runs. */
	public static Runnable runnable(final MethodInvocation invocation) {
		return new Runnable() {
			public void run() {
				invocation.invoke();
			}
		};
	}
}

package torn.omea.utils;

public class Threads {

	/**
	 * Starts the task in a new thread and returns that thread.
	 */
	public static Thread startAsynchronous(String name, boolean daemon, Runnable task) {
		Thread thread = new TraceableThread(task, name);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}

	public static Thread startAsynchronous(boolean daemon, Runnable task) {
		Thread thread = new TraceableThread(task);
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}
}

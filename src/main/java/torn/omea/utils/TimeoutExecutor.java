/*
 * Collects objects and hands them to the task in one batch once no new object has arrived for the
 * set number of milliseconds. Objects are kept in a HashSet, so an object added twice before a
 * batch runs is passed only once. At most one daemon worker thread runs at a time; it exits when
 * the quiet period ends with nothing pending. A failing batch is merged back and retried after
 * another quiet period, with no retry limit.
 */
package torn.omea.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Use this class to schedule tasks with specific timeout when there are pending
 * tasks. This is usefull to group smaller tasks to one big without loosing
 * to much time.
 */
public class TimeoutExecutor implements Runnable {


	private final int miliseconds;
	private final Task task;

	public TimeoutExecutor(int miliseconds, Task task) {
		this.miliseconds = miliseconds;
		this.task = task;
	}

	private final HashSet objects = new HashSet();

	public synchronized void addObject(Object object) {
		objects.add(object);
		schedulePerforming();
	}

	private Thread executor = null;
	private long lastTimeObjectAdded;

	/**
	 * Every add resets the quiet timer; a thread is started only when none is running.
	 */
	private synchronized void schedulePerforming() {
		lastTimeObjectAdded = System.currentTimeMillis();
		if (executor != null) return;
		executor = new TraceableThread(this);
		executor.setDaemon(true);
		executor.start(); 
	}

	/**
	 * Example: with 500 ms and the last add 200 ms ago, the loop sleeps 300 ms and checks again,
	 * so a later add pushes the deadline back.
	 */
	public void run() {
		while (true) {
			long time;
			synchronized (this) {
				time = System.currentTimeMillis() - lastTimeObjectAdded;
			}
			
			if (time < miliseconds) {
				try {
					Thread.sleep(miliseconds - time);
				} catch (InterruptedException e) {
				}
			} else {
				ArrayList _objects;
				synchronized (this) {
					if (objects.isEmpty()) {
						// Cleared under the same lock as addObject, so an add after this point
						// starts a new thread instead of relying on the exiting one.
						executor = null;
						return;
					}
					_objects = new ArrayList(objects);
					objects.clear();
				}
				try {
					task.performObjects(_objects);
				} catch (Throwable e) {
					OmeaLogger.getLogger("torn.omea.utils").log(Level.WARNING, "Task failed, its objects are performed again", e);
					synchronized (this) {
						objects.addAll(_objects);
						schedulePerforming();
					}
				}
			}
		}
	}

	public static interface Task {
		void performObjects(Collection objects) throws Throwable;
	}
}

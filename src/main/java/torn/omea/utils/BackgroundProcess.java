/*
 * Base for daemon worker threads that run performProcess and end quietly when it throws
 * CanceledException. The cancel flag is read and written under the object's monitor so any thread
 * may cancel. The two helpers post code to the Swing event thread, one skipping it once cancelled.
 */
package torn.omea.utils;

import javax.swing.SwingUtilities;

/**
 * Set thread priority to one less than priority of thread that created it
 * or 1 if creating thread have priority 1.
 */
public abstract class BackgroundProcess extends TraceableThread {
	public BackgroundProcess(String name) {
		super(name);
		setDaemon(true);

		int currentPriority = Thread.currentThread().getPriority();
		setPriority(currentPriority == Thread.MIN_PRIORITY ? currentPriority : currentPriority - 1);
	}

	/**
	 * Only CanceledException is swallowed here; any other exception or error still ends the thread
	 * through the normal uncaught path.
	 */
	public void run() {
		try {
			performProcess();
		} catch (CanceledException e) {
		}
	}

	private boolean canceled = false;

	public synchronized void cancel() {
		canceled = true;
	}

	public synchronized boolean isCanceled() {
		return canceled;
	}

	/**
	 * The flag is checked twice, before posting and again on the event thread, so a cancel that
	 * lands between posting and running still stops the code.
	 */
	public void executeGUI_ifNotCancelled(final Runnable code) {
		if (!isCanceled()) SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!isCanceled()) code.run();
			}
		});
	}

	public void executeGUI_anyway(final Runnable code) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				code.run();
			}
		});
	}

	public static class CanceledException extends Exception {
	}

	public abstract void performProcess() throws CanceledException;

}

/*
 * Drains a wrapped QueryResult on its own daemon thread into an in-memory queue, so callers of
 * hasNext and next block only until an item, the end or an error arrives. The producer loop in run
 * and the consumer methods share the queue, the complete flag and the exception under this
 * object's monitor, linked by wait and notifyAll. A stored exception is rethrown to consumers even
 * while fetched items are still queued.
 */
package torn.omea.framework.cache;

import java.util.LinkedList;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.TraceableThread;

public class AsynchronousFetcher extends TraceableThread implements QueryResult {

	public AsynchronousFetcher(QueryResult result) {
		this.result = result;
		setDaemon(true);
		// The thread starts as soon as the object is built, so the source is read before any
		// consumer asks for items.
		start();
	}

	public void run() {
		try {
			while (result.hasNext()) {
				synchronized (this) {
					// Consumers wait only while the queue is empty, so a wake-up is needed only
					// when the queue goes from empty to one item.
					boolean needToNotify = queue.isEmpty();
					queue.add(result.next());
					if (needToNotify)
						notifyAll();
				}
			}
			synchronized (this) {
				complete = true;
				notifyAll();
			}
		} catch (OmeaException e) {
			synchronized (this) {
				exception = e;
				notifyAll();
			}
		}
	}

	public boolean hasNext() throws OmeaException {
		while (true) {
			synchronized (this) {
				if (exception != null)
					throw exception;
				if (queue.isEmpty()) {
					if (complete)
						return false;
					else
						try {
							// An interrupt is ignored and the loop checks the state again, so
							// hasNext returns only on an item, the end or an error.
							wait();
						} catch (InterruptedException e) {
						}
				} else
					return true;
			}
		}
	}

	public OmeaObject next() throws OmeaException {
		while (true) {
			synchronized (this) {
				if (exception != null)
					throw exception;
				if (queue.isEmpty()) {
					if (complete)
						return null;
					else
						try {
							wait();
						} catch (InterruptedException e) {
						}
				} else
					return (OmeaObject) queue.remove(0);
			}
		}
	}

	private final QueryResult result;
	private final LinkedList queue = new LinkedList();
	private boolean complete = false;
	private OmeaException exception;
}

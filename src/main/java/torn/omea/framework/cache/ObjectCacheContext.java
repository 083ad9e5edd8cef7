/*
 * Wraps a master context and keeps every object it sees, whether from get, getLater or any select,
 * in a map keyed by object id. A lookup that misses sends at most one request to the master for
 * that id; later callers for the same id join a list of waiting monitors and are all answered when
 * the one reply arrives. get blocks on such a request, and getCached never does. Committed
 * transactions, both those reported by the master and those committed through this context, remove
 * the changed and deleted objects from the map so they are fetched again.
 */
package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.DedicatedIsolatedContext;
import torn.omea.framework.utils.VirtualContext;

/**
 * Proxy made of VirtualContext that caches all retrieved objects
 */
public class ObjectCacheContext extends VirtualContext {

	public ObjectCacheContext(OmeaContext master) {
		super(master);
	}

	// HashMap holds values of 3 classes: OMEAObject, QueryMonitor and ArrayList of QueryMonitors

	private final HashMap cache = new HashMap();

	/**
	 * A missing entry or an entry that already held an object means nobody was waiting, so nothing
	 * is called.
	 */
	private void fireAllPerformAndComplete(Object old, OmeaObject object) {
		if (old == null || old instanceof OmeaObject)
			return;
		if (old instanceof ArrayList) {
			ArrayList list = (ArrayList) old;
			for (int i = 0; i < list.size(); i++)
				firePerformAndComplete(object, (QueryMonitor) list.get(i));
		} else
			firePerformAndComplete(object, (QueryMonitor) old);
	}

	private void firePerformAndComplete(OmeaObject object, QueryMonitor monitor) {
		monitor.performObject(object);
		monitor.queryCompleted();
	}

	private void fireAllError(Object old, OmeaException error) {
		if (old == null || old instanceof OmeaObject)
			return;
		if (old instanceof ArrayList) {
			ArrayList list = (ArrayList) old;
			for (int i = 0; i < list.size(); i++)
				((QueryMonitor) list.get(i)).queryError(error);
		} else
			((QueryMonitor) old).queryError(error);
	}

	private void sendError(OmeaObjectId id, OmeaException error) {
		Object old;
		// The entry is removed under the lock, but the waiting monitors are called after the lock
		// is released.
		synchronized (cache) {
			old = cache.remove(id);
		}
		fireAllError(old, error);
	}

	private void sendToCache(OmeaObject object) {
		Object old;
		synchronized (cache) {
			// Storing the object replaces any pending monitors, which are then answered with it
			// after the lock is released.
			old = cache.put(object.getId(), object);
		}
		fireAllPerformAndComplete(old, object);
	}

	/**
	 * Returns cached result
	 */
	public OmeaObject getCached(OmeaObjectId id) {
		synchronized (cache) {
			Object object = cache.get(id);
			if (object instanceof OmeaObject)
				return (OmeaObject) object;
		}
		// A pending or missing entry is not an answer here, so the lookup falls through to the
		// master's cache.
		return super.getCached(id);
	}

	/**
	 * Returns cached result
	 */
	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
		synchronized (cache) {
			Object object = cache.get(id);
			if (object instanceof OmeaObject)
				return (OmeaObject) object;
		}
		return super.getCached(id, errorIfNone);
	}

	/**
	 * Returns request result and provides it in cache for later
	 */
	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		return get(id, true);
	}

	/**
	 * Returns request result and provides it in cache for later
	 */
	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		synchronized (cache) {
			Object old = cache.get(id);
			if (old instanceof OmeaObject)
				return (OmeaObject) old;
		}
		// The array holds either the object or the exception, written by the monitor below and
		// read under the same monitor's lock.
		final Object[] result = new Object[] { null };
		QueryMonitor monitor = new QueryMonitor() {
			public synchronized void performObject(OmeaObject object) {
				result[0] = object;
				notifyAll();
			}

			public synchronized void queryError(OmeaException error) {
				result[0] = error;
				notifyAll();
			}

			public synchronized void queryCompleted() {
				if (result[0] == null) {
					result[0] = OmeaErrors.objectDoesNotExist(id);
					notifyAll();
				}
			}
		};
		getLater(id, monitor);
		while (true) {
			synchronized (monitor) {
				if (result[0] instanceof OmeaObject)
					return (OmeaObject) result[0];
				else if (result[0] instanceof OmeaException) {
					// With errorIfNone false, an error whose first cause is that the object does
					// not exist becomes null; any other error is thrown.
					if (!errorIfNone && OmeaErrors.firstOmeaCause((OmeaException) result[0]) instanceof OmeaObjectDoesNotExistException)
						return null;
					throw (OmeaException) result[0];
				}
				try {
					// Interrupts are ignored and the loop waits again until a result or an error
					// is recorded.
					monitor.wait();
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Returns asynchronous request result and provides it in cache for later
	 */
	public void getLater(OmeaObjectId id, QueryMonitor monitor) {
		// Four cases: a cached object answers at once, still under the cache lock; a missing entry
		// stores the monitor and sends one request to the master; a pending list gains the
		// monitor; a single pending monitor becomes a list. For example, two callers asking for an
		// id before the reply get one request and both receive the object.
		synchronized (cache) {
			Object old = cache.get(id);
			if (old instanceof OmeaObject)
				firePerformAndComplete((OmeaObject) old, monitor);
			else if (old == null) {
				cache.put(id, monitor);
				super.getLater(id, new BackgroundObjectSelection(id));
			} else if (old instanceof ArrayList)
				((ArrayList) old).add(monitor);
			else {
				ArrayList list = new ArrayList(3);
				list.add(old);
				list.add(monitor);
				cache.put(id, list);
			}
		}
	}

	/**
	 * Receives the single master reply for one id and turns it into a cache update or an error for
	 * every waiting monitor.
	 */
	private class BackgroundObjectSelection implements QueryMonitor {

		public BackgroundObjectSelection(OmeaObjectId id) {
			this.id = id;
		}

		public void performObject(OmeaObject object) {
			performed = true;
			sendToCache(object);
		}

		public void queryError(OmeaException error) {
			sendError(id, error);
		}

		public void queryCompleted() {
			// A completed query that gave no object is reported as objectDoesNotExist, which
			// clears the pending entry.
			if (!performed)
				sendError(id, OmeaErrors.objectDoesNotExist(id));
		}

		private final OmeaObjectId id;
		private boolean performed = false;
	}

	/**
	 * Caches each object as the caller reads it, so objects the caller never reads are not cached.
	 */
	private class SniffingQueryResult implements QueryResult {
		public SniffingQueryResult(QueryResult slave) {
			this.slave = slave;
		}

		public boolean hasNext() throws OmeaException {
			return slave.hasNext();
		}

		public OmeaObject next() throws OmeaException {
			OmeaObject object = slave.next();
			sendToCache(object);
			return object;
		}

		private final QueryResult slave;
	}

	private class SniffingQueryMonitor implements QueryMonitor {

		public SniffingQueryMonitor(QueryMonitor slave) {
			this.slave = slave;
		}

		public void performObject(OmeaObject object) {
			// The object is cached before the caller's monitor sees it, so a lookup made from
			// inside that callback already hits the cache.
			sendToCache(object);
			slave.performObject(object);
		}

		public void queryCompleted() {
			slave.queryCompleted();
		}

		public void queryError(OmeaException error) {
			slave.queryError(error);
		}

		private final QueryMonitor slave;
	}

	/**
	 * Executes query making a by-proxy caching of the result
	 */
	public QueryResult select(Query query) {
		return new SniffingQueryResult(super.select(query));
	}

	/**
	 * Executes query making a by-proxy caching of the result
	 */
	public QueryResult select(Query query, int maxAllowed) {
		return new SniffingQueryResult(super.select(query, maxAllowed));
	}

	/**
	 * Executes query making a by-proxy caching of the result
	 */
	public void selectLater(Query query, QueryMonitor monitor) {
		super.selectLater(query, new SniffingQueryMonitor(monitor));
	}

	/**
	 * Removes changed and deleted objects from cache
	 */
	public void transactionCommited(TransactionNotice notice) {
		// The cache is cleared first, so listeners reacting to the notice fetch fresh objects.
		clearCacheOnTransaction(notice);
		super.transactionCommited(notice);
	}

	public IsolatedContext createTransaction() throws OmeaException {
		// Commits made through this context clear the cache when the notice is first read from the
		// delivery confirmation.
		class ClearCacheOnTransaction extends DedicatedIsolatedContext {
			public ClearCacheOnTransaction(IsolatedContext master) {
				super(master);
			}

			public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
				final TransactionNoticeDeliverConfirmation deliver = super.commitAndClose();
				return new TransactionNoticeDeliverConfirmation() {
					boolean taken = false;

					public synchronized TransactionNotice getNotice() {
						TransactionNotice notice = deliver.getNotice();
						// Only the first call clears the cache; later calls return the notice
						// without clearing again.
						if (!taken) {
							taken = true;
							clearCacheOnTransaction(notice);
						}
						return notice;
					}

					public void confirmNoticeDelivered() {
						deliver.confirmNoticeDelivered();
					}
				};
			}
		}

		return new ClearCacheOnTransaction(super.createTransaction());
	}

	private void clearCacheOnTransaction(TransactionNotice notice) {
		synchronized (cache) {
			Iterator deletedIterator = notice.getDeletedObjects().iterator();
			while (deletedIterator.hasNext()) {
				OmeaObjectId id = (OmeaObjectId) deletedIterator.next();
				Object old = cache.get(id);
				// Only stored objects are removed; pending monitors stay, so callers waiting on a
				// request still get its reply.
				if (old != null && old instanceof OmeaObject)
					cache.remove(id);
			}
			Iterator changedIterator = notice.getChangedObjects().iterator();
			while (changedIterator.hasNext()) {
				OmeaObjectId id = (OmeaObjectId) changedIterator.next();
				Object old = cache.get(id);
				if (old != null && old instanceof OmeaObject)
					cache.remove(id);
			}
		}
	}

}

/*
 * Stands in for a context that can be attached and detached at run time, forwarding queries,
 * lookups and transactions to whichever context is currently connected. The target is read under
 * this object's lock, but calls to it and event firing happen after the lock is released. Until
 * connect is called, and after disconnect, synchronous calls fail with contextNotConnected, and
 * asynchronous ones report that error to their monitor. Open, close and commit events of the
 * target reach this context's own listeners through the ContextListener callbacks.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ErrorQueryResult;
import torn.omea.utils.TraceableThread;

/**
 * Keeps no objects of its own, so every answer comes from the connected target.
 */
public class ConnectableContext extends AbstractContext implements ContextListener {

	public ConnectableContext(ContextMetaData metadata) {
		this.metadata = metadata;
	}

	// Ustawienie odłączalnego kontekstu
	public void connect(OmeaContext connectable) {
		boolean fire;
		synchronized (this) {
			// Preconditions are that nothing is already connected and that the target has the same
			// metadata.
			assert this.connectable == null;
			assert connectable.getMetaData().equals(metadata);
			this.connectable = connectable;
			connectable.addContextListener(this);
			// If the target is already open, no contextOpened callback will come, so the opened
			// event is fired here; otherwise the callback fires it later.
			fire = connectable.isOpen();
		}
		if (fire)
			fireContextOpened();
	}

	// Odłączenie kontekstu
	public void disconnect() {
		synchronized (this) {
			if (connectable == null)
				return;
			connectable.removeContextListener(this);
			connectable = null;
		}
		// The closed event fires on every successful disconnect, whether or not the target was
		// open, and a second disconnect does nothing.
		fireContextClosed();
	}

	// Sprawdza, czy jest podłączony do kontekstu
	public boolean isConnected() {
		synchronized (this) {
			return connectable != null;
		}
	}

	public ContextMetaData getMetaData() {
		return metadata;
	}

	public synchronized boolean isOpen() {
		return connectable != null && connectable.isOpen();
	}

	public QueryResult select(Query query) {
		QueryResult result;
		synchronized (this) {
			if (connectable == null)
				return new ErrorQueryResult(OmeaErrors.contextNotConnected());
			result = connectable.select(query);
		}
		// The lock is released before wrapping, and the AsynchronousFetcher starts its own thread
		// that reads the target's result in the background.
		return new AsynchronousFetcher(result);
	}

	public QueryResult select(Query query, int maxAllowed) {
		QueryResult result;
		synchronized (this) {
			if (connectable == null)
				return new ErrorQueryResult(OmeaErrors.contextNotConnected());
			result = connectable.select(query, maxAllowed);
		}
		return new AsynchronousFetcher(result);
	}

	public void selectLater(Query query, QueryMonitor monitor) {
		OmeaContext current;
		synchronized (this) {
			if (connectable == null) {
				monitor.queryError(OmeaErrors.contextNotConnected());
				return;
			}
			current = connectable;
		}
		// The target is copied under the lock and called outside it, so a slow target does not
		// block connect or disconnect.
		current.selectLater(query, monitor);
	}

	public void getLater(OmeaObjectId id, QueryMonitor monitor) {
		OmeaContext current;
		synchronized (this) {
			if (connectable == null) {
				monitor.queryError(OmeaErrors.contextNotConnected());
				return;
			}
			current = connectable;
		}
		current.getLater(id, monitor);
	}

	/**
	 * Returns the current target or throws contextNotConnected; the target may be disconnected
	 * right after it is returned.
	 */
	private OmeaContext getConnectable() throws OmeaException {
		OmeaContext connectable;
		synchronized (this) {
			if (this.connectable == null)
				throw OmeaErrors.contextNotConnected();
			connectable = this.connectable;
		}
		return connectable;
	}

	public IsolatedContext createTransaction() throws OmeaException {
		return getConnectable().createTransaction();
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException {
		return getConnectable().get(id);
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		return getConnectable().get(id, errorIfNone);
	}

	/**
	 * Nothing is cached here, so every cache lookup misses.
	 */
	public OmeaObject getCached(OmeaObjectId id) {
		return null;
	}

	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
		if (errorIfNone)
			throw new OmeaObjectUnavailableException(id);
		else
			return null;
	}

	public void contextOpened() {
		fireContextOpened();
	}

	public void contextClosed() {
		fireContextClosed();
	}

	public void transactionCommited(final TransactionNotice notice) {
		// The commit notice is passed on from a new thread, so the target's callback returns
		// without waiting for this context's listeners.
		new TraceableThread() {
			public void run() {
				ConnectableContext.super.fireTransactionCommited(notice);
			}
		}.start();
	}

	private OmeaContext connectable = null;
	private final ContextMetaData metadata;
}

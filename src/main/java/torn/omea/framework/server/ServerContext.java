/*
 * A server-side OmeaContext base that tracks an open flag, hands out increasing transaction
 * sequence numbers and notifies registered listeners. Listeners hear of open and close changes and
 * of committed transactions. Notifications run on a separately started thread against a snapshot
 * of the listener list, so listeners added or removed during delivery do not affect that round.
 * Transaction listeners are notified only when the confirmation object returned for a notice is
 * confirmed, not when the notice is created. Object lookups go through select, and the context
 * keeps no object cache.
 */
package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.DefaultTransactionNotice;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;

/**
 * This is a server-side context implementation
 */
public abstract class ServerContext implements OmeaContext {
    protected final ContextMetaData metadata;

    public ContextMetaData getMetaData() {
        return metadata;
    }

    /**
     * The one-element array holds the flag and also serves as its lock, giving a fixed final
     * object to synchronize on.
     */
    private final boolean open[] = new boolean[] { true };

    public ServerContext(ContextMetaData metadata) {
        this.metadata = metadata;
    }

    public boolean isOpen() {
        synchronized(open) {
            return open[0];
        }
    }

    public void setOpen(boolean value) {
        synchronized(open) {
            // Returning when the value is unchanged means listeners hear only real transitions.
            // The notification starts after the lock is released.
            if (open[0] == value) return;
            open[0] = value;
        }

        fireContextOpenedClosed(value);
    }

    private final long transactionSequence[] = new long[] { 0 };

    /**
     * The counter is pre-incremented under its own lock, so the first sequence is 1 and concurrent
     * callers never receive the same value.
     */
    protected Object getNextTransactionSequence() {
        synchronized(transactionSequence) {
            return new Long(++transactionSequence[0]);
        }
    }

    /**
     * Guarded by its own monitor; dispatch threads copy it to an array before calling listeners.
     */
    private final ArrayList listeners = new ArrayList();

    public void addContextListener(ContextListener l) {
        synchronized(listeners) {
            listeners.add(l);
        }
    }

    public void removeContextListener(ContextListener l) {
        synchronized(listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Creates transaction notice used for external notification. Listeners are notified once it is confirmed
     * via the returned deliver confirmation interface.
     */
    public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set created, Set changed, Set deleted) {
        return createTransactionNoticeDeliverConfirmation(getNextTransactionSequence(), created, changed, deleted);
    }

    /**
     * Creates transaction notice. Listeners are notified once it is confirmed
     * via the returned deliver confirmation interface.
     */
    protected TransactionNoticeDeliverConfirmation createTransactionNoticeDeliverConfirmation(Object sequence, Set created, Set changed, Set deleted) {
        // The notice is built now, but fireTransactionCommited runs only when
        // confirmNoticeDelivered is called on the returned object.
        final TransactionNotice notice = createTransactionNotice(sequence, created, changed, deleted);
        return new TransactionNoticeDeliverConfirmation() {
            public TransactionNotice getNotice() { return notice; }
            private boolean dispatched = false;
            // Synchronized together with the dispatched flag; a second call trips the assert when
            // assertions are enabled.
            public synchronized void confirmNoticeDelivered() {
                assert !dispatched;
                dispatched = true;
                fireTransactionCommited(notice);
            }
        };
    }

    private void fireTransactionCommited(final TransactionNotice transaction) {
        OmeaLogger.getLogger("torn.omea.server").log(Level.FINE, "Starting transaction notification dispatcher thread");
        // Listeners run off the caller's thread, so confirmNoticeDelivered returns without waiting
        // for them.
        Threads.startAsynchronous(true, new Runnable() {
            public void run() {
                final ContextListener[] list;
                synchronized(listeners) {
                    // The snapshot is taken under the lock and listeners are called outside it, so
                    // a listener may add or remove listeners without blocking or disturbing this
                    // loop.
                    list = (ContextListener[])listeners.toArray(new ContextListener[listeners.size()]);
                }
                OmeaLogger.getLogger("torn.omea.ServerContext").log(Level.FINE, "Sending transaction notification to "+list.length+" context listeners");
                System.out.println();
                for (int i = 0; i < list.length; i++) list[i].transactionCommited(transaction);
            }
        });
    }

    private void fireContextOpenedClosed(final boolean open) {
        // The thread captures the open value passed in, so it reports the transition that
        // triggered it even if the flag changes again before it runs.
        final String change = open ? "opened" : "closed";
        System.out.println("DEBUG: OMEA: Starting server "+ change +" notification dispatcher thread");
        Threads.startAsynchronous(true, new Runnable() {
            public void run() {
                final ContextListener[] list;
                synchronized(listeners) {
                    list = (ContextListener[])listeners.toArray(new ContextListener[listeners.size()]);
                }
                System.out.println("DEBUG: OMEA: Sending server "+ change +" notification to "+list.length+" context listeners");
                if (open) {
                    for (int i = 0; i < list.length; i++) {
                        list[i].contextOpened();
                    }
                } else {
                    for (int i = 0; i < list.length; i++) {
                        list[i].contextClosed();
                    }
                }
            }
        });
    }


    /**
     * Null sets become the empty set and the others are wrapped as unmodifiable views. Listeners
     * cannot change them, but later changes the caller makes to the same sets stay visible.
     */
    private static TransactionNotice createTransactionNotice(Object sequence, Set created, Set changed, Set deleted) {
        return new DefaultTransactionNotice(sequence,
            created == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(created),
            changed == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(changed),
            deleted == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(deleted)
        );
    }

    /**
     * The server side holds no cache, so a cached lookup never finds an object.
     */
    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    public OmeaObject getCached(OmeaObjectId id, boolean throwIfNone) throws OmeaObjectUnavailableException {
        // With throwIfNone set, every call fails with OmeaObjectUnavailableException for the given
        // id.
        if (throwIfNone) throw new OmeaObjectUnavailableException(id); else return null;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        if (!isOpen()) throw OmeaErrors.contextNotConnected();
        // Each lookup queries the store through select and returns only the first result.
        QueryResult result = select(Queries.is(id));
        if (!result.hasNext()) throw OmeaErrors.objectDoesNotExist(id);
        return result.next();
    }

    public OmeaObject get(OmeaObjectId id, boolean throwIfNone) throws OmeaException {
        // Same lookup as get(id), but a missing object yields null unless throwIfNone is set. A
        // closed context fails either way.
        if (!isOpen()) throw OmeaErrors.contextNotConnected();
        QueryResult result = select(Queries.is(id));
        if (result.hasNext()) return result.next();
        if (throwIfNone) throw OmeaErrors.objectDoesNotExist(id);
        return null;
    }

    public void getLater(OmeaObjectId id, QueryMonitor monitor) {
        assert false;
    }

    public void selectLater(Query query, QueryMonitor monitor) {
        assert false;
    }
}

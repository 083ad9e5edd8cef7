/*
 * Acts as a client-side context that forwards object lookups, queries and transactions to one
 * named remote service through a Client. Plain reads send a one-shot query through CallCases,
 * while each transaction holds its own Call from client.newCall until it is confirmed or rolled
 * back. The open state lives in a one-element array that is also its lock: a Boolean once known,
 * null while a check runs, and a Throwable when a check failed. Notifications from the service
 * change that state, fire context events and carry transaction notices, and a notice this client
 * has already fired on commit is dropped once.
 */
package torn.omea.framework.net;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.NotificationConsumer;
import torn.omea.net.TimePeriod;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.TraceableThread;

/**
 * Klient zdalnej usługi Omea.
 */
public class OmeaServiceClient extends AbstractContext implements OmeaCommunicationFlags, NotificationConsumer {

    private final Client client;
    private final String service;
    private final ContextMetaData metadata;

    /**
     * Applied as the listen timeout of each transaction's Call, only after the transaction has
     * been created.
     */
    private final static TimePeriod transactionTimeout = new TimePeriod(60000);

    public OmeaServiceClient(Client client, String service, ContextMetaData metadata) {
        this.client = client;
        this.service = service;
        this.metadata = metadata;
        // Registers this object as the reader for the service, so consumeNotification and the
        // subscription callbacks are routed here.
        client.setReaderForService(service, this);
    }

    // jesli null - czeka na sprawdzenie, jesli wyjątek - błąd sprawdzenia
    private final Object[] open = {new Exception()};

    /**
     * A Throwable, including the initial Exception, resets the state to null, starts a background
     * check and answers false. A null (check pending) also answers false, so the first call always
     * returns false until the check thread stores a Boolean.
     */
    public boolean isOpen() {
        synchronized (open) {
            if (open[0] instanceof Boolean) {
                return ((Boolean) open[0]);
            } else if (open[0] instanceof Throwable) {
                open[0] = null;
                checkIfOpen();
                return false;
            } else return false;
        }
    }

    public ContextMetaData getMetaData() {
        return metadata;
    }

    /**
     * There is no local cache, so this always returns null and the errorIfNone variant always
     * throws when asked to.
     */
    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
        if (errorIfNone) throw new OmeaObjectUnavailableException(id);
        else return null;
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return (OmeaObject) sendAndReceive(GET_BY_ID, id, null);
    }

    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
        return (OmeaObject) sendAndReceive(errorIfNone ? GET_BY_ID : GET_BY_ID_IF_EXISTS, id, null);
    }

    /**
     * Sends [type, object] or [type, object, maxAllowed] as one query. OmeaIOException passes
     * through unchanged, and other failures are wrapped in OmeaException. The service reports its
     * own errors as a Throwable reply, which is wrapped as well.
     */
    private Object sendAndReceive(Object type, Object object, Object maxAllowed) throws OmeaException {

        Object message;
        try {
            Logger logger = OmeaLogger.getLogger("torn.omea.net");
            if (logger.isLoggable(Level.FINE)) {

                logger.fine(type + ": " + object);
            }
            // The third element is added only for a non-null limit, so a query without a limit
            // sends two elements.
            message = CallCases.query(client, service, maxAllowed != null ?
                    new Object[]{type, object, maxAllowed} :
                    new Object[]{type, object}).call();
        } catch (OmeaIOException e) {
            throw e;
        } catch (Throwable e) {
            throw new OmeaException(e);
        }
        if (message instanceof Throwable) throw new OmeaException((Throwable) message);
        return message;
    }

    /**
     * Works like the query variant but talks over the transaction's dedicated Call, so the request
     * sees that transaction's isolated state. It never sends a limit.
     */
    private Object sendAndReceive(Call dedicated, Object type, Object object) throws OmeaException {

        Object message;
        try {

            System.out.println(type + ": " + object);

            dedicated.say(new Object[]{type, object});
            message = dedicated.listenTo();
        } catch (OmeaIOException e) {
            throw e;
        } catch (Throwable e) {
            throw new OmeaException(e);
        }
        if (message instanceof Throwable) throw new OmeaException((Throwable) message);
        return message;
    }

    /**
     * If the first CREATE_TRANSACTION fails, the call is restarted and the request is tried
     * exactly once more. Only if that retry also fails is the call finished and the error
     * rethrown.
     */
    public IsolatedContext createTransaction() throws OmeaException {

        Call connection = client.newCall(service);
        Object id;
        try {
            connection.say(CREATE_TRANSACTION);
            id = CallParts.listenForResultOrError(connection);
        } catch (OmeaException e) {
            try {
                client.restartCall(connection);
                connection.say(CREATE_TRANSACTION);
                id = CallParts.listenForResultOrError(connection);
            } catch (OmeaException retryFailed) {
                client.finishCall(connection);
                throw retryFailed;
            }
        }

        // Setting the timeout here means the creation exchange above ran without it.
        connection.setListenTimeout(transactionTimeout);

        final Object transactionId = id;
        System.out.println("TRANSACTION " + transactionId + ": CREATED");

        // Fetches the whole result lazily over the transaction's Call on the first hasNext or
        // next. Because getResult is synchronized, concurrent first calls send only one request. A
        // next past the end fails with an array index error rather than an OmeaException.
        class IsolatedQueryResult implements QueryResult {

            private OmeaObject[] result = null;
            private int i = 0;
            private final Query query;

            IsolatedQueryResult(Query query) {
                this.query = query;
            }

            private synchronized OmeaObject[] getResult() throws OmeaException {
                if (result == null) {
                    result = (OmeaObject[]) sendAndReceive(connection, GET_BY_QUERY, query);
                }
                return result;
            }

            public boolean hasNext() throws OmeaException {
                return getResult().length > i;
            }

            public OmeaObject next() throws OmeaException {
                return getResult()[i++];
            }
        }

        class IsolatedContextImpl implements IsolatedContext {

            /**
             * Only the asserts read this flag, so a closed transaction is rejected only when
             * assertions are enabled.
             */
            private boolean closed = false;

            public Object getTransactionId() {
                return transactionId;
            }

            public QueryResult select(Query query) {
                return new IsolatedQueryResult(query);
            }

            public OmeaObject get(OmeaObjectId id) throws OmeaException {
                return (OmeaObject) sendAndReceive(connection, GET_BY_ID, id);
            }

            public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
                return (OmeaObject) sendAndReceive(connection, errorIfNone ? GET_BY_ID : GET_BY_ID_IF_EXISTS, id);
            }

            public void updateObjects(Collection objects) throws OmeaException {

                System.out.println("TRANSACTION " + transactionId + ": UPDATING OBJECTS");

                assert !closed;
                connection.say(new Object[]{UPDATE_OBJECTS, objects});
                CallParts.listenForConfirmationOrError(connection);
            }

            public OmeaObject buildTransitoryObject(Query query) throws OmeaException {

                System.out.println("TRANSACTION " + transactionId + ": CREATING " + query);

                assert !closed;
                connection.say(new Object[]{GET_CREATABLE, query});
                return (OmeaObject) CallParts.listenForResultOrError(connection);
            }

            /**
             * Any reply that is not an OmeaException is treated as the TransactionNotice. The Call
             * stays open after commit until the caller confirms delivery of the notice.
             */
            public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {

                System.out.println("TRANSACTION " + transactionId + ": COMMIT");

                assert !closed;
                connection.say(COMMIT_TRANSACTION);
                final Object result = connection.listenTo();
                if (result instanceof OmeaException) throw (OmeaException) result;
                return new TransactionNoticeDeliverConfirmation() {

                    private boolean delivered = false;

                    public TransactionNotice getNotice() {
                        return (TransactionNotice) result;
                    }

                    public synchronized void confirmNoticeDelivered() {
                        assert !delivered;
                        delivered = true;
                        // The id is recorded before CONFIRMATION is sent, so the same notice
                        // broadcast later through consumeNotification is skipped instead of firing
                        // a second time.
                        noticeAlreadyDelivered.add(getNotice().getTransactionId());
                        try {
                            connection.say(CONFIRMATION);
                        } catch (OmeaIOException e) {
                            e.printStackTrace();
                        }
                        client.finishCall(connection);
                        closed = true;

                        fireTransactionCommited(getNotice());
                    }
                };
            }

            /**
             * The finally block finishes the Call and marks the transaction closed even when the
             * rollback request or its confirmation fails.
             */
            public void rollbackAndClose() throws OmeaException {

                System.out.println("TRANSACTION " + transactionId + ": ROLLBACK");

                assert !closed;
                try {
                    connection.say(ROLLBACK_TRANSACTION);
                    CallParts.listenForConfirmationOrError(connection);
                } finally {
                    client.finishCall(connection);
                    closed = true;
                }
            }
        }
        return new IsolatedContextImpl();
    }

    /**
     * Runs the lookup on a background thread, so the monitor is called from that thread. On
     * success it gets performObject then queryCompleted, and on failure only queryError.
     */
    public void getLater(final OmeaObjectId id, final QueryMonitor monitor) {
        new TraceableThread() {
            public void run() {
                try {
                    OmeaObject object = (OmeaObject) sendAndReceive(GET_BY_ID, id, null);
                    monitor.performObject(object);
                    monitor.queryCompleted();
                } catch (OmeaException e) {
                    monitor.queryError(e);
                }
            }
        }.start();
    }

    public QueryResult select(Query query) {
        return new GenericQueryResult(query, 0);
    }

    public QueryResult select(Query query, int maxAllowed) {
        return new GenericQueryResult(query, maxAllowed);
    }

    /**
     * Loads the whole array once on first use and then iterates locally with the index i.
     */
    private class GenericQueryResult implements QueryResult {

        private OmeaObject[] result = null;
        private int i = 0;
        private final Query query;
        private final int maxAllowed;

        public GenericQueryResult(Query query, int maxAllowed) {
            this.query = query;
            this.maxAllowed = maxAllowed;
        }

        private synchronized OmeaObject[] getResult() throws OmeaException {
            if (result == null) {
                result = (OmeaObject[]) sendAndReceive(GET_BY_QUERY, query, 
                        maxAllowed > 0 ? new Integer(maxAllowed) : null);
            }
            return result;
        }

        public boolean hasNext() throws OmeaException {
            return getResult().length > i;
        }

        public OmeaObject next() throws OmeaException {
            return getResult()[i++];
        }
    }

    /**
     * Passes each object to the monitor in array order, then calls queryCompleted. Unlike select,
     * it never sends a limit.
     */
    public void selectLater(final Query query, final QueryMonitor monitor) {
        new TraceableThread() {
            public void run() {
                try {
                    OmeaObject[] result = (OmeaObject[]) sendAndReceive(GET_BY_QUERY, query, null);
                    for (int i = 0, s = result.length; i < s; i++) monitor.performObject(result[i]);
                    monitor.queryCompleted();
                } catch (OmeaException e) {
                    monitor.queryError(e);
                }
            }
        }.start();
    }

    /**
     * Repeated open or closed messages return early, so each event fires only on a real change.
     * Events fire outside the lock so that listeners do not run while it is held.
     */
    public void consumeNotification(Object message) {

        if (CONTEXT_OPENED.equals(message)) {

            synchronized (open) {
                if (open[0] == Boolean.TRUE) return;
                open[0] = Boolean.TRUE;
                open.notifyAll();
            }
            fireContextOpened();

        } else if (CONTEXT_CLOSED.equals(message)) {

            synchronized (open) {
                if (open[0] == Boolean.FALSE) return;
                open[0] = Boolean.FALSE;
                open.notifyAll();
            }
            fireContextClosed();

        } else {

            // Any message other than the two context flags is assumed to be a TransactionNotice.
            TransactionNotice notice = (TransactionNotice) message;

            Logger logger = OmeaLogger.getLogger("torn.omea.net");
            if (logger.isLoggable(Level.FINE)) {

                StringBuffer buffer = new StringBuffer(128);

                buffer.append("transaction notification: id = ").append(notice.getTransactionId());
                log(buffer, "created", notice.getCreatedObjects());
                log(buffer, "changed", notice.getChangedObjects());
                log(buffer, "deleted", notice.getDeletedObjects());

                logger.fine(buffer.toString());
            }

            // remove returns true only for a transaction this client already fired through
            // confirmNoticeDelivered. It also deletes the id, so each id suppresses exactly one
            // broadcast notice.
            if (noticeAlreadyDelivered.remove(notice.getTransactionId())) return;
            fireTransactionCommited(notice);
        }
    }

    /**
     * A TreeSet needs mutually comparable elements, so transaction ids must be Comparable to each
     * other. The synchronized wrapper covers the add from the commit thread and the remove from
     * the notification thread.
     */
    private final Set noticeAlreadyDelivered = Collections.synchronizedSet(new TreeSet());

    /**
     * Appends nothing for an empty set, otherwise text such as ", created {a, b}". The emptiness
     * check guards the first unconditional next().
     */
    private void log(StringBuffer buffer, String setName, Set set) {

        if (set.isEmpty()) return;
        buffer.append(", ").append(setName).append(" {");
        Iterator i = set.iterator();
        buffer.append(i.next());
        while (i.hasNext()) {
            buffer.append(", ").append(i.next());
        }
        buffer.append('}');
    }

    /**
     * If a check is already pending (null), no second one is started. Otherwise the state is
     * marked pending and a new check is launched.
     */
    public void subscriptionStarted() {

        synchronized (open) {
            if (open[0] == null) return;
            open[0] = null;
            checkIfOpen();
        }
    }

    /**
     * Asks the service IS_CONTEXT_OPEN on a background thread. Either the reply or the thrown
     * error becomes the new state.
     */
    private void checkIfOpen() {
        new TraceableThread() {
            public void run() {

                Object result;
                try {

                    OmeaLogger.getLogger("torn.omea.net").fine(IS_CONTEXT_OPEN.toString());
                    result = CallCases.query(client, service, IS_CONTEXT_OPEN).call();

                } catch (Throwable e) {
                    result = e;
                }
                boolean fireOpened = false;
                synchronized (open) {
                    // The result is stored only if the state is still pending. A notification or
                    // subscriptionStoped that set a Boolean in the meantime takes precedence over
                    // this older answer.
                    if (open[0] != null) return;
                    open[0] = result;
                    open.notifyAll();
                    // Only a TRUE answer fires the opened event. A FALSE or an error just updates
                    // the state that isOpen reads.
                    if (Boolean.TRUE.equals(open[0])) fireOpened = true;
                }
                if (fireOpened) fireContextOpened();
            }
        }.start();
    }

    /**
     * Marks the context closed and fires the closed event once, skipping both when the context is
     * already known to be closed.
     */
    public void subscriptionStoped() {

        synchronized (open) {
            if (open[0] == Boolean.FALSE) return;
            open[0] = Boolean.FALSE;
            open.notifyAll();
        }
        fireContextClosed();
    }
}

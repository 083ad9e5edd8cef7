/*
 * Pools up to a fixed number of connections to one host and port and hands them out as calls for
 * named services. The free queue starts full of placeholder slots. newCall polls it, getCall
 * reuses a live connection or opens and authorizes a new one, and finishCall puts back the
 * connection or a slot. When the first service reader is registered, a daemon listener thread
 * keeps a separate connection in listening mode and routes notifications to readers by service
 * name. shutdown sets the free queue to null, and the other paths check that under the instance
 * lock before doing work.
 */
package torn.omea.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;
import torn.omea.utils.TraceableThread;

public abstract class GenericClient implements Client {

	/**
	 * Number of placeholder slots, and so the most pooled call connections at once; the listening
	 * session is opened outside this count.
	 */
	private final int maxConnections;

	public GenericClient(String host, int port, int connections, Delegate delegate,
			Timeouts timeouts) {
		this.host = host;
		this.port = port;
		this.maxConnections = connections;
		this.delegate = delegate;
		this.timeouts = timeouts;
		// The pool fields are set under the same instance lock that later reads of them use.
		synchronized (this) {
			this.freeConnections = createQueue();
			this.busyConnections = new ArrayList(maxConnections);
		}
	}

	protected final String host;

	protected final int port;

	protected final Delegate delegate;

	/**
	 * A pooled Call that can be marked in or out of use, restarted, closed with tryFinish, and
	 * given the user returned by authorization.
	 */
	protected static interface Connection extends Call {
		public void tryFinish();

		public void restart() throws IOException;

		public boolean isRunning();

		public void startUsing();

		public void stopUsing();

		public void setAuthorizedUser(User authorizedUser);

	}

	private final Timeouts timeouts;

	protected abstract Connection createConnection(boolean forNewCalls) throws OmeaException;

	private BlockingQueue createQueue() {
		// Orders Call objects before anything else, so poll returns a live connection whenever one
		// is free and a slot only when none is; e.g. with {slot, slot, conn} queued, poll yields
		// conn.
		PriorityBlockingQueue queue = new PriorityBlockingQueue(maxConnections, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				int a = o1 instanceof Call ? 0 : 1;
				int b = o2 instanceof Call ? 0 : 1;
				return a - b;
			}
		});
		// Each placeholder is a permit to open one new connection.
		for (int i = 0; i < maxConnections; i++) {
			queue.offer(EMPTY_SLOT);
		}
		return queue;
	}

	/**
	 * Null once shutdown has run; this is the pool's "closed" flag.
	 */
	private BlockingQueue freeConnections;

	/**
	 * Kept so shutdown can close connections that are currently handed out.
	 */
	private ArrayList busyConnections;

	/**
	 * Told apart from connections by type (instanceof Call), not by identity.
	 */
	private final static String EMPTY_SLOT = "EMPTY_SLOT";

	/**
	 * A dead connection is replaced by a slot so its permit is not lost; after shutdown nothing is
	 * returned.
	 */
	public synchronized void finishCall(Call connection) {
		((Connection) connection).stopUsing();
		busyConnections.remove(connection);
		if (freeConnections != null) {
			freeConnections.offer(((Connection) connection).isRunning() ? connection : EMPTY_SLOT);
		}
	}

	public void restartCall(Call connection) throws OmeaException {
		synchronized (this) {
			if (freeConnections == null) {
				throw OmeaErrors.connectionShutdown();
			}
		}
		try {
			((Connection) connection).restart();
			// Dropping the stored service makes handleServiceChange treat the restarted connection
			// as fresh, so it sends the service name with no SERVICE_CHANGE first.
			String lastService = (String) services.remove(connection);
			connection.setListenTimeout(timeouts.authorizationTimeout());
			delegate.authorization(connection);
			((Connection) connection).setAuthorizedUser((User) CallParts
					.listenForResultOrError(connection));
			connection.setListenTimeout(timeouts.defaultTimeout());
			if (lastService != null) {
				handleServiceChange(connection, lastService);
			}
		} catch (IOException e) {
			throw new OmeaIOException(e);
		}
	}

	private synchronized BlockingQueue getFreeConnectionsQueue() throws OmeaException {
		if (freeConnections == null) {
			throw OmeaErrors.connectionShutdown();
		}
		return freeConnections;
	}

	public Call newCall(String service) throws OmeaException {
		return newCall(service, timeouts.waitingForFreeCall());
	}

	/**
	 * Retries only after an interrupt; a null poll means the wait, taken as milliseconds, ran out.
	 */
	public Call newCall(String service, TimePeriod timeout) throws OmeaException {
		for (;;) {
			try {
				Object possiblyConnection = getFreeConnectionsQueue().poll(timeout.getCount(),
						TimeUnit.MILLISECONDS);
				if (possiblyConnection != null) {
					return getCall(possiblyConnection, service);
				} else {
					throw OmeaErrors.waitingForFreeCallTimeout();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps each connection to the service last announced on it.
	 */
	private final ConcurrentHashMap services = new ConcurrentHashMap();

	/**
	 * Sends only on a change: last "a", asked "b" sends SERVICE_CHANGE then "b"; asked "a" again
	 * sends nothing.
	 */
	private void handleServiceChange(Call connection, String service) throws OmeaException {
		String lastService = (String) services.get(connection);
		if (lastService == null || !lastService.equals(service)) {
			if (lastService != null) {
				connection.say(CallParts.SERVICE_CHANGE);
			}
			connection.say(service);
			services.put(connection, service);
		}
	}

	/**
	 * A reused connection that fails its setup is closed and its place becomes a slot, so control
	 * falls through to opening a fresh connection.
	 */
	private Call getCall(Object possiblyConnection, String service) throws OmeaException {
		if (possiblyConnection instanceof Call) {
			Connection call = (Connection) possiblyConnection;
			try {
				call.startUsing();
				call.setListenTimeout(timeouts.defaultTimeout());
				handleServiceChange(call, service);
				synchronized (this) {
					busyConnections.add(possiblyConnection);
				}
				return call;
			} catch (OmeaException e) {
				call.stopUsing();
				call.tryFinish();
				// From here a later failure returns the slot, not the dead connection.
				possiblyConnection = EMPTY_SLOT;
			}
		}

		Connection call;
		try {
			call = createConnection(true);
		} catch (OmeaException e) {
			synchronized (this) {
				if (freeConnections != null) {
					// Returns the permit so a failed open does not shrink the pool.
					freeConnections.offer(possiblyConnection);
				}
			}
			throw e;
		}
		try {
			call.startUsing();
			call.setListenTimeout(timeouts.authorizationTimeout());
			delegate.authorization(call);
			call.setAuthorizedUser((User) CallParts.listenForResultOrError(call));
			call.setListenTimeout(timeouts.defaultTimeout());
			handleServiceChange(call, service);
			synchronized (this) {
				busyConnections.add(call);
			}
			return call;
		} catch (OmeaException e) {
			call.stopUsing();
			call.tryFinish();
			synchronized (this) {
				if (freeConnections != null) {
					freeConnections.offer(possiblyConnection);
				}
			}
			throw e;
		}

	}

	public synchronized boolean isOperating() {
		return freeConnections != null;
	}

	/**
	 * Gathers connections under the lock but closes them outside it. A second call throws.
	 */
	public void shutdown() {
		ArrayList connectionsToClose = new ArrayList(maxConnections);
		synchronized (this) {
			if (freeConnections == null)
				throw new RuntimeException("Idiot");
			// Drains slots as well; the instanceof check below skips them.
			freeConnections.drainTo(connectionsToClose);
			freeConnections = null;
			connectionsToClose.addAll(busyConnections);
			busyConnections.clear();
			if (listeningSession != null) {
				connectionsToClose.add(listeningSession);
			}
		}
		for (int i = 0, size = connectionsToClose.size(); i < size; i++) {
			Object connection = connectionsToClose.get(i);
			if (connection instanceof Connection) {
				((Connection) connection).tryFinish();
			}
		}
	}

	private final ConcurrentHashMap listeners = new ConcurrentHashMap();

	private Connection listeningSession = null;

	public void setReaderForService(String service, NotificationConsumer listener) {
		synchronized (this) {
			listeners.put(service, listener);
			// Only the first registration starts the listener thread, and its constructor starts
			// itself; later ones just add to the map.
			if (listeners.size() == 1) {
				new Listener();
			}
		}
	}

	/**
	 * With no session, wakes the listener thread from its retry wait and checks again; this does
	 * not wait for a reconnect to finish.
	 */
	public boolean isSubscriptionEnabled() {
		Thread thread;
		synchronized (this) {
			if (listeningSession != null) {
				return true;
			} else {
				thread = listenerThread;
			}
		}
		if (thread != null) {
			synchronized (thread) {
				thread.notifyAll();
			}
		}
		synchronized (this) {
			return listeningSession != null;
		}
	}

	private Listener listenerThread = null;

	private class Listener extends TraceableThread {
		public Listener() {
			super("Service listener, port: " + port);
			setDaemon(true);
			start();
		}

		public void run() {
			synchronized (GenericClient.this) {
				listenerThread = this;
			}
			try {
				runListener();
			} finally {
				synchronized (GenericClient.this) {
					listenerThread = null;
				}
			}
		}

		public void runListener() {
			for (;;) {
				synchronized (GenericClient.this) {
					if (freeConnections == null) {
						return;
					}
				}
				try {
					// false marks a connection opened for listening, not for pooled calls.
					final Connection call = createConnection(false);
					try {
						call.startUsing();
						call.setListenTimeout(timeouts.authorizationTimeout());
						delegate.authorization(call);
						call.setAuthorizedUser((User) CallParts.listenForResultOrError(call));
						call.setListenTimeout(timeouts.defaultTimeout());
						call.say(CallParts.SWITCH_TO_LISTENING);
						CallParts.listenForConfirmationOrError(call);
						// Checks again after the handshake, since shutdown may have run meanwhile
						// without seeing this session.
						synchronized (GenericClient.this) {
							if (freeConnections == null) {
								call.tryFinish();
								return;
							}
							listeningSession = call;
						}
						delegate.subscriptionStarted();
						for (Iterator i = listeners.values().iterator(); i.hasNext();) {
							((NotificationConsumer) i.next()).subscriptionStarted();
						}
					} catch (OmeaException ex) {
						call.tryFinish();
						delegate.subscriptionFailed(ex);
					}
				} catch (OmeaException e) {
					delegate.subscriptionFailed(e);
				}
				Connection call;
				synchronized (GenericClient.this) {
					call = listeningSession;
				}
				// A null session means opening failed, so the thread waits before retrying. After
				// a session ends it loops back and reconnects at once.
				if (call != null) {
					try {
						NotificationConsumer listener = null;
						boolean keepAliveSent = false;
						for (;;) {
							synchronized (GenericClient.this) {
								if (freeConnections == null) {
									call.tryFinish();
									listeningSession = null;
									return;
								}
							}
							// The first silent timeout sends KEEP_ALIVE and listens again with
							// listenNoMessageTimeout; a second timeout in a row throws and ends
							// the session.
							call.setListenTimeout(keepAliveSent ? timeouts.listenNoMessageTimeout()
									: timeouts.defaultTimeout());
							Object message;
							try {
								message = call.listenTo();
							} catch (OmeaIOTimeoutException e) {
								if (keepAliveSent) {
									throw e;
								} else {
									keepAliveSent = true;
									call.say(CallParts.KEEP_ALIVE);
									continue;
								}
							}
							// Any received message resets the keep-alive state.
							keepAliveSent = false;
							if (CallParts.CONFIRMATION.equals(message)) {
								continue;
							} else if (CallParts.SERVICE_CHANGE.equals(message)) {
								continue;
							} else if (message instanceof String) {
								// A String names the service whose notifications follow; with no
								// reader registered, later notifications are still confirmed but
								// dropped.
								listener = (NotificationConsumer) listeners.get(message);
							} else {
								if (!(message instanceof Object[])) {
									throw new OmeaException("Internal error: " + message);
								}
								// Each notification is confirmed before its first element goes to
								// the reader.
								call.say(CallParts.CONFIRMATION);
								if (listener != null) {
									listener.consumeNotification(((Object[]) message)[0]);
								}
							}
						}
					} catch (OmeaException e) {
						// Clears the session and tells the delegate and every reader; finally then
						// closes the connection.
						synchronized (GenericClient.this) {
							listeningSession = null;
						}
						delegate.subscriptionFailed(e);
						for (Iterator i = listeners.values().iterator(); i.hasNext();) {
							((NotificationConsumer) i.next()).subscriptionStoped();
						}
					} finally {
						call.tryFinish();
					}
				} else {
					try {
						// Waits on the Listener thread object, the same monitor
						// isSubscriptionEnabled notifies, so that call can cut the delay short.
						synchronized (this) {
							wait(timeouts.listenRecallTime().getMiliseconds());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static interface Delegate {
		public void subscriptionStarted();

		public void subscriptionFailed(OmeaException e);

		public void authorization(Call call) throws OmeaException;
	}

	/**
	 * Returns the round trip of a PING query to "/std" in milliseconds; any other answer throws.
	 */
	public int ping() throws OmeaException {
		long clientBefore = System.currentTimeMillis();
		Object result = CallCases.query(this, "/std", "PING").call();
		if ("PING".equals(result)) {
			return (int) (System.currentTimeMillis() - clientBefore);
		} else {
			throw new OmeaException("Internal error: " + result);
		}
	}

	/**
	 * Same as ping(), but the query uses the given timeout.
	 */
	public int ping(TimePeriod timeout) throws OmeaException {
		long clientBefore = System.currentTimeMillis();
		Object result = CallCases.query(this, "/std", "PING").call(timeout);
		if ("PING".equals(result)) {
			return (int) (System.currentTimeMillis() - clientBefore);
		} else {
			throw new OmeaException("Internal error: " + result);
		}
	}

	public Date serverTime() throws OmeaException {
		long clientBefore = System.currentTimeMillis();
		Date serverTime = (Date) CallCases.query(this, "/std", "TIME").call();
		// Half the round trip estimates one-way delay: an 80 ms round trip adds 40 ms. If half
		// rounds down to 0 (round trip under 2 ms), the server date is returned unchanged.
		long oneDirectionDelay = (System.currentTimeMillis() - clientBefore) / 2;
		return oneDirectionDelay == 0 ? serverTime : new Date(serverTime.getTime()
				+ oneDirectionDelay);
	}

}

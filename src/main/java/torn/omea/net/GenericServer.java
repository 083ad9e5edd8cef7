/*
 * Runs the server side of a call protocol. A listener thread accepts connections through subclass
 * hooks, and one thread per connection authorizes the caller. That thread then either routes calls
 * to registered ServiceAgent objects or, on a switch-to-listening request, hands the connection to
 * a single dispatcher thread. The dispatcher runs every push (broadcast, per-user send, connection
 * registration, shutdown) as a queued task and waits for a client confirmation after each message.
 * State shared across threads is the services map, the openConnections list and a shutdown flag
 * locked on its own array.
 */
package torn.omea.net;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;
import torn.omea.utils.TraceableThread;

/**
 * <p>This implement almost whole server logic.</p>
 **/
public abstract class GenericServer implements Server {
  private final Delegate delegate;
  protected final int port;

  /**
   * Order matters: the dispatcher must exist before the listener starts, because connection
   * threads spawned by the listener call dispatcher.putConnection and confirmationGot.
   */
  public GenericServer(int aPort, Delegate aDelegate) throws OmeaException {
    delegate = aDelegate;
    port = aPort;

    initializeServer();
    dispatcher = new ServerDispatcher();
    Threads.startAsynchronous( "Server listener, port: "+ port, false, new ServerThread() );
  }

  /**
   * Called once from the constructor, before any thread is started.
   */
  protected abstract void initializeServer() throws OmeaException;
  protected abstract void shutdownServer();
  /**
   * Called repeatedly by ServerThread. An OmeaException thrown after shutdown has been flagged
   * ends the listener loop silently.
   */
  protected abstract ServerConnection acceptCall() throws OmeaException;

  /**
   * Milliseconds each push waits for a client confirmation. Sends are sequential, so one silent
   * client can delay the dispatcher by up to 10 s per message.
   */
  private static final int CLIENT_CONFIRMATION_TIMEOUT = 10000;

  /** connection that are opened - to closed at termination */
  private final LinkedList openConnections = new LinkedList();

  /** services - keyed by service name */
  private final ConcurrentHashMap services = new ConcurrentHashMap();

  /** true shutdown has been invoked */
  private final boolean[] isShutdown = new boolean[]{ false };

  /**
   * Setups server service. If service already exists, overrrides it
   **/
  public void setServiceProvider( String serviceName, ServiceAgent service ) {
    // A connection already inside a service session keeps the agent it looked up until the client
    // sends SERVICE_CHANGE.
    services.put( serviceName, service );
  }

  private boolean isShutdownGet() {
    synchronized( isShutdown ) {
      return isShutdown[0];
    }
  }

  /**
   * Returns the previous value, so only one caller sees false when setting true.
   */
  private boolean isShutdownGetAndSet( boolean newValue ) {
    synchronized( isShutdown ) {
      boolean oldOne = isShutdown[0];
      isShutdown[0] = newValue;
      return oldOne;
    }
  }

  /**
   * Closes server: stops the dispatcher, shuts down the listener and closes
   * all connections that are still open.
   **/
  public void shutdown() {
    // Dispatcher shutdown must be queued before the flag is set: putTask rejects every task once
    // isShutdownGet is true, and the shutdown task asserts it is never rejected. The task runs
    // later on the dispatcher thread, so this method returns without waiting for it.
    if( isShutdownGet() ) {
      throw new RuntimeException( "Server is already closed" );
    }
    dispatcher.shutdown();

    // Second check catches a concurrent shutdown that passed the first check at the same time.
    if( isShutdownGetAndSet( true )) {
      throw new RuntimeException( "Server is already closed" );
    }

    shutdownServer();

    // Copy under the lock, then close outside it: close removes from openConnections, which would
    // break iteration over the live list.
    Object[] connections;
    synchronized( openConnections ) {
      connections = openConnections.toArray();
    }
    for( int i=0; i<connections.length; i++ ) {
      ((ServerConnection)connections[i]).close();
    }
  }

  /**
   * Counts every opened connection still registered, including those switched to listening.
   */
  public int getCallCount() {
    synchronized( openConnections ) {
      return openConnections.size();
    }
  }

  /**
   * Run by the dispatcher each time a user connection is added, so agents may see the same user
   * several times.
   */
  private void fireSubscriptionRequest( User user ) {
    for( Iterator i=services.values().iterator(); i.hasNext();  ) {
      ((ServiceAgent)i.next()).addNotificationListener( user );
    }
  }

  private void fireSubscriptionCancelled( User user ) {
    for( Iterator i=services.values().iterator(); i.hasNext();  ) {
      ((ServiceAgent)i.next()).removeNotificationListener( user );
    }
  }

  /**
   * True only while the server runs and the user has at least one registered listening connection.
   */
  public boolean isUserListening( User user ) {
    return !isShutdownGet() && dispatcher.connectionsByUsers.containsKey( user );
  }

  public void dispatchMessage( String service, Object message, BroadcastHandler broadcastHandler ) {
    dispatcher.broadcastToAll( service, message, broadcastHandler );
  }

  public void sendToUser( String service, User user, Object message ) throws OmeaException {
    dispatcher.sendToUser( service, user, message );
  }

  public void enableStandardUtilities() {
    // Replies to PING with the same word and to TIME with the current date. Any other operation
    // gets no reply.
    setServiceProvider( "/std", new ServiceAgent() {
        public void handleCall( Object operation, Call call ) throws OmeaIOException {
          if( "PING".equals( operation ) ) {
            call.say( "PING" );
          }
          else if( "TIME".equals( operation )) {
            call.say( new Date() );
          }
        }

        public void addNotificationListener( User user ){}

        public void removeNotificationListener( User user ){}
      } );
  }

  private final ServerDispatcher dispatcher;

  /** single thread that takes care about broadcasting messages */
  private class ServerDispatcher extends TraceableThread {
    /**
     * Each value is either one ServerConnection or, once a user has several, a LinkedList of them.
     * Only dispatcher tasks change it; other threads just read it.
     */
    private final ConcurrentHashMap connectionsByUsers = new ConcurrentHashMap();
    /**
     * Connections whose authorization returned no user; touched only from dispatcher tasks.
     */
    private final LinkedList anonymousConnections = new LinkedList();
    /**
     * Task queue and the monitor the dispatcher waits on; locked on itself.
     */
    private final LinkedList tasksToExecute = new LinkedList();
    /**
     * The dispatcher's own flag, separate from the server flag, read and written under the
     * tasksToExecute lock.
     */
    private boolean isShutdown = false;

    public ServerDispatcher() {
      super( "Server dispatcher, port: "+ port );

      setDaemon( true );
      start();
    }

    private abstract class Task {
      public abstract void performTask();
      /**
       * Called instead of performTask when the dispatcher no longer accepts work; ignored by
       * default.
       */
      public void taskRejected(){}
    }

    public void run() {
      try {
        while( true ) {
          Task task=null;
          try {
            synchronized( tasksToExecute ) {
              // Outstanding tasks get taskRejected, so a blocked sendToUser caller is woken with a
              // server-shutdown error.
              if( isShutdown ) {
                // reject all outstanding tasks
                for( Iterator i=tasksToExecute.iterator(); i.hasNext();  ) {
                  ((Task)i.next()).taskRejected();
                }
                return;
              }
              else if( tasksToExecute.isEmpty() ) {
                try {
                  // Interrupts are ignored; the loop re-checks the flag and the queue.
                  tasksToExecute.wait();
                }
                catch( InterruptedException e ) {
                }
                continue;
              }
              else {
                task = (Task)tasksToExecute.removeFirst();
              }
            }
            if( task != null ) {
              // Runs outside the queue lock so other threads can still enqueue while a task blocks
              // on network sends.
              task.performTask();
            }
          }
          catch( Throwable e ) {
            // Any failure in one task is logged and the loop goes on, so the dispatcher keeps
            // serving.
            OmeaLogger.getLogger( "torn.omea.net" ).log( Level.SEVERE, "Followed error occured during task processing", e );
          }
        }
      }
      finally {
        OmeaLogger.getLogger( "torn.omea.net" ).log( Level.INFO, "Shutdown server message dispatcher" );
      }
    }

    private void putTask( Task code ) {
      // Once the server flag is set, tasks are rejected without being queued.
      if( isShutdownGet() ) {
        code.taskRejected();
        return;
      }

      // A call from the dispatcher thread itself runs inline; queuing it would make sendToUser
      // wait forever on a task only this thread could run.
      if( Thread.currentThread() != this ) {
        synchronized( tasksToExecute ) {
          if( !isShutdown ) {
            tasksToExecute.addLast( code );
            tasksToExecute.notifyAll();
          }
          else {
            code.taskRejected();
          }
        }
      }
      else {
        code.performTask();
      }
    }

    public void shutdown() {
      // Queued like any task, so pushes already waiting run before connections are closed.
      putTask( new Task() {
          public void taskRejected() {
            assert false;
          }

          public void performTask() {
            synchronized( tasksToExecute ) {
              assert !isShutdown;
              // From here the run loop rejects every remaining task and exits.
              isShutdown = true;
            }

            for( Iterator i=connectionsByUsers.entrySet().iterator(); i.hasNext();  ) {
              Map.Entry entry = (Map.Entry)i.next();
              Object connection = entry.getValue();
              if( connection instanceof LinkedList ) {
                for( Iterator j=((LinkedList)connection).iterator(); j.hasNext();  ) {
                  ((ServerConnection)j.next()).close();
                }
                ((LinkedList)connection).clear();
              }
              else {
                ((ServerConnection)connection).close();
              }
              i.remove();

              // Agents are told each user is gone, mirroring fireSubscriptionRequest in
              // putConnection.
              fireSubscriptionCancelled( (User)entry.getKey() );
            }

            connectionsByUsers.clear();

            for( Iterator i=anonymousConnections.iterator(); i.hasNext();  ) {
              ((ServerConnection)i.next()).close();
            }
            anonymousConnections.clear();
          }
        } );
    }

    /**
     * Connections whose client confirmation arrived but has not yet been consumed; locked on
     * itself.
     */
    private final HashSet confirmedConnections = new HashSet();

    /**
     * Called by the connection's reader thread; wakes a dispatcher blocked in waitForConfirmation.
     */
    public void confirmationGot( ServerConnection connection ) {
      synchronized( confirmedConnections ) {
        confirmedConnections.add( connection );
        confirmedConnections.notifyAll();
      }
    }

    /**
     * Consumes exactly one confirmation. The deadline is fixed once, so wake-ups don't extend the
     * total wait: with 10000 ms, a wake-up after 4000 ms waits only the remaining 6000.
     */
    private void waitForConfirmation( ServerConnection connection, int miliseconds ) throws OmeaIOException {
      long deadline = System.currentTimeMillis() + miliseconds;

      while( true ) {
        synchronized( confirmedConnections ) {
          if( !confirmedConnections.remove( connection ) ) {
            try {
              long milisecondsLeft = deadline - System.currentTimeMillis();
              if( milisecondsLeft <= 0L ) {
                throw new OmeaIOException( "Message receive have not been confirmed" );
              }
              confirmedConnections.wait( milisecondsLeft );
            }
            catch( InterruptedException e ) {
            }
            continue;
          }
        }
        return;
      }
    }

    /**
     * A confirmation left over here would satisfy the next wait before the client answers it, so
     * its presence is logged.
     */
    private void assertNoConfirmation( ServerConnection connection ) {
      synchronized( confirmedConnections ) {
        if( confirmedConnections.contains( connection ) ) {
          OmeaLogger.getLogger("torn.omea.net").log( Level.WARNING, "There is already confirmation for connection");
        }
      }
    }

    public void broadcastToAll( final String service, final Object message, final BroadcastHandler handler ) {
      putTask( new Task() {
          public void taskRejected() {
            OmeaLogger.getLogger("torn.omea.net").log( Level.WARNING, "Message broadcast request rejected" );
          }

          public void performTask() {
            // The handler decides whether anonymous listeners get the message at all.
            if( handler.sendToAnonymous() ) {
              for( Iterator i=anonymousConnections.iterator(); i.hasNext(); ) {
                ServerConnection connection = (ServerConnection)i.next();
                try {
                  assertNoConfirmation( connection );
                  // The message goes wrapped in a one-element array; ServerConnection.say prefixes
                  // a service switch when needed.
                  connection.say( service, new Object[]{ message } );
                  waitForConfirmation( connection, CLIENT_CONFIRMATION_TIMEOUT );
                }
                catch( OmeaException e ) {
                  // A failed anonymous connection is closed and dropped from the list; the
                  // broadcast continues with the others.
                  connection.close();
                  i.remove();

                  printIfNotCommon( e );
                }
              }
            }

            for( Iterator i=connectionsByUsers.entrySet().iterator(); i.hasNext();  ) {
              Map.Entry entry = (Map.Entry)i.next();

              final User user = (User)entry.getKey();
              // Users the handler rejects are skipped and keep their connections.
              if( !handler.sendToUser( user ) ) {
                continue;
              }

              Object connection = entry.getValue();

              if( connection instanceof LinkedList ) {
                for( Iterator j=((LinkedList)connection).iterator(); j.hasNext();  ) {
                  ServerConnection _connection = (ServerConnection)j.next();
                  assertNoConfirmation( _connection );

                  try {
                    _connection.say( service, new Object[]{ message } );
                    waitForConfirmation( _connection, CLIENT_CONFIRMATION_TIMEOUT );
                  }
                  catch( OmeaException e ) {
                    OmeaLogger.getLogger("torn.omea.net").log(Level.FINE,"Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode(), e );
                    _connection.close();
                    j.remove();
                  }
                }

                // A user is dropped, and agents told, only when every one of their connections has
                // failed.
                if( ((LinkedList)connection).isEmpty() ) {
                  i.remove();
                  fireSubscriptionCancelled( user );
                }
              }
              else {
                ServerConnection _connection = (ServerConnection)connection;
                assertNoConfirmation( _connection );

                try {
                  _connection.say( service, new Object[]{ message } );
                  waitForConfirmation( _connection, CLIENT_CONFIRMATION_TIMEOUT );
                }
                catch( OmeaException e ) {
                  OmeaLogger.getLogger("torn.omea.net").log(Level.FINE,"Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                  _connection.close();
                  i.remove();

                  fireSubscriptionCancelled( user );
                }
              }
            }
          }
        });
    }

    /**
     * Send message (and wait) to only one client identified by user. If user
     * have multiple connections, then message is sent through each of them.
     **/
    public void sendToUser( final String service, final User user, final Object message ) throws OmeaException {
      if( user == null ) {
        throw new NullPointerException( "User cannot be null" );
      }

      // Result box: null while pending, an OmeaException on failure, "OK" on success; the caller
      // waits on it.
      final Object[] result = new Object[]{null};

      putTask( new Task() {
          public void taskRejected() {
            synchronized( result ) {
              result[0] = OmeaErrors.serverShutdown();
              result.notifyAll();
            }
          }

          public void performTask() {
            Object connection = connectionsByUsers.get( user );
            if( connection == null ) {
              synchronized( result ) {
                // A user with no registered listening connection is reported as unknown.
                result[0] = OmeaErrors.noSuchUser( user );
                result.notifyAll();
              }
              return;
            }

            if( connection instanceof LinkedList ) {
              for( Iterator j=((LinkedList)connection).iterator(); j.hasNext();  ) {
                ServerConnection _connection = (ServerConnection)j.next();
                assertNoConfirmation( _connection );

                try {
                  _connection.say( service, new Object[]{ message } );
                  waitForConfirmation( _connection, CLIENT_CONFIRMATION_TIMEOUT );
                }
                catch( OmeaException e ) {
                  OmeaLogger.getLogger("torn.omea.net").log(Level.FINE,"Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode() );
                  _connection.close();
                  j.remove();

                  // The error is recorded but the loop continues with the user's other
                  // connections.
                  synchronized( result ) {
                    result[0] = e;
                    result.notifyAll();
                  }
                }
              }

              // If every connection failed, the user is dropped and the error becomes noSuchUser.
              // If only some failed, the recorded error stays: with two connections where the
              // first fails and the second succeeds, the caller still gets the first failure.
              if( ((LinkedList)connection).isEmpty() ) {
                connectionsByUsers.remove( user );
                fireSubscriptionCancelled( user );
                synchronized( result ) {
                  result[0] = OmeaErrors.noSuchUser( user );
                  result.notifyAll();
                }
                return;
              }
            }
            else {
              ServerConnection _connection = (ServerConnection)connection;
              assertNoConfirmation( _connection );

              try {
                _connection.say( service, new Object[]{ message } );
                waitForConfirmation( _connection, CLIENT_CONFIRMATION_TIMEOUT );
              }
              catch( OmeaException e ) {
                OmeaLogger.getLogger("torn.omea.net").log(Level.FINE,"Communication with user " + user + " corrupted. Closing onnection " + _connection.hashCode());
                _connection.close();
                connectionsByUsers.remove( user );
                fireSubscriptionCancelled( user );

                synchronized( result ) {
                  result[0] = e;
                  result.notifyAll();
                }
                return;
              }
            }

            synchronized( result ) {
              // "OK" is set only if no connection recorded an error.
              if( result[0] == null ) result[0] = "OK";
              result.notifyAll();
            }
          }
        });

      // No timeout: returns only after the task finishes or is rejected. Interrupts are ignored.
      // When run on the dispatcher thread the task already ran inline, so the result is set.
      while( true ) {
        synchronized( result ){
          if( result[0] == null ) {
            try {
              result.wait();
            }
            catch( InterruptedException e ){
            }
          }

          if( result[0] instanceof OmeaException ) {
            throw (OmeaException)result[0];
          }

          if( result[0] != null ) {
            return;
          }
        }
      }
    }

    public void putConnection( final ServerConnection connection, final User user ) {
      putTask( new Task() {
          public void performTask() {
            // A null user means the connection was authorized anonymously.
            if( user == null ) {
              anonymousConnections.add( connection );
              return;
            }

            Object connections = connectionsByUsers.get( user );
            if( connections instanceof LinkedList ) {
              ((LinkedList)connections).add( connection );
            }
            else if( connections != null ) {
              // convert to multi-connection
              LinkedList _connections = new LinkedList();
              _connections.add( connections );
              _connections.add( connection );

              connectionsByUsers.put( user, _connections );
            }
            else {
              connectionsByUsers.put( user, connection );
            }
            // Fired for every added user connection, not just the first.
            fireSubscriptionRequest( user );
          }
        });
    }

  }

  class ServerThread implements Runnable {
    public void run() {
      // The flag is checked between accepts only, so a blocked accept ends via the exception path.
      while( !isShutdownGet() ) {

        try {
          ServerConnection connection = acceptCall();
          // Registers the connection in openConnections so shutdown can close it.
          connection.open();

          // ServerConnectionThread is TraceableThread, which constructor makes thread alive.
          // we don't need to have it referenced
          new ServerConnectionThread( connection );
        }
        catch( OmeaException e ) {
          if( isShutdownGet() ) {
            return;
          }
          printIfNotCommon( e );
        }
      }
    }
  }

  class ServerConnectionThread extends TraceableThread {
    private final ServerConnection connection;

    /**
     * <p>Creates new thread to serve connection and starts it</p>
     **/
    public ServerConnectionThread( ServerConnection aConnection ) {
      // Renamed in run once the caller is known.
      super( "Server process, port: "+ port );

      setDaemon( true );
      connection = aConnection;
      start();
    }

    public void run() {
      User caller;

      try {
        // The delegate may return null; the connection then counts as anonymous.
        caller = delegate.performAuthorization( connection );
        // The authorized user is the client's first reply.
        connection.say( caller );
        connection.setAuthorizedUser( caller );
        // Stores the caller in a thread-local, so agents running on this thread can read it
        // through ServerUtils.getUser.
        ServerUtils.setUser( caller );
      }
      catch( OmeaException e ) {
        e.printStackTrace();

        // report the failure to the client before closing
        try {
          // Send the error to the client; a failure here is ignored because the connection is
          // closed anyway.
          connection.say( e );
        }
        catch( OmeaException e2 ) {
        }
        connection.close();
        return;
      }

      try {
        if( caller != null ) {
          setName( "Server process, user: "+ caller.toString() +", port: "+ port );
        }
        else {
          setName( "Server process, anonymous user, port: "+ port );
        }
        while( true ) {
          // The flag is checked only between service sessions, not inside one.
          if( isShutdownGet() ) {
            connection.close();
            return;
          }

          // The first object of each session is either SWITCH_TO_LISTENING or a service name.
          Object operation = connection.listenTo();

          if( CallParts.SWITCH_TO_LISTENING.equals( operation )) {
            connection.say( CallParts.CONFIRMATION );
            // From here the dispatcher writes pushes to this connection, and this thread only
            // reads what the client sends back.
            dispatcher.putConnection( connection, caller );
            connection.setListenTimeout( new TimePeriod() );

            // read confirmations and keep-alives from the client
            while( true ) {
              operation = connection.listenTo();

              if( CallParts.CONFIRMATION.equals( operation ) ) {
                // Releases the dispatcher blocked in waitForConfirmation for this connection.
                dispatcher.confirmationGot( connection );
              }
              else if( CallParts.KEEP_ALIVE.equals( operation ) ) {
                connection.say( CallParts.CONFIRMATION );
              }
              else {
                // Any other object ends the connection through the outer catch.
                throw new OmeaException( "Internal error: "+ operation );
              }
            }
          }
          else {
            final Object service = operation;
            // Looked up once per session; a null agent is reported only when the first operation
            // arrives.
            ServiceAgent serviceAgent = (ServiceAgent)services.get( service );
            do {
              operation = connection.listenTo();

              // SERVICE_CHANGE ends the session; the outer loop then reads the next service name.
              if( CallParts.SERVICE_CHANGE.equals( operation ) ) {
                break;
              }

              if( serviceAgent == null ) {
                throw OmeaErrors.unknownService( String.valueOf( service ) );
              }

              serviceAgent.handleCall( operation, connection );
            }
            while( true );
          }
        }
      }
      catch( Throwable e ) {
        // communication problems - close the connection and log
        connection.close();
        // A listening connection closed here stays registered with the dispatcher until a send
        // through it fails or shutdown runs.
        printIfNotCommon( e );
     }
    }
  }

  public static void printIfNotCommon( Throwable e ) {
    // Every communication error is logged at FINE, whatever its kind.
    OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication error", e );
  }

  /**
   * <p>This interface delegates some work to the concrete implementation of the framework </p>
   **/
  public static interface Delegate {
    /** authorizes given connection */
    public User performAuthorization( Call connection ) throws OmeaException;
  }

  /**
   * Base for subclass connections; open and close keep openConnections in step with live
   * connections.
   */
  protected abstract class ServerConnection implements Call {
    public void open() throws OmeaIOException {
      synchronized( openConnections ) {
        openConnections.add( this );
      }
    }

    public void close(){
      synchronized( openConnections ) {
        openConnections.remove( this );
      }
    }

    /** user authorized for this connection */
    private User authorizedUser = null;

    public User getAuthorizedUser() {
      return authorizedUser;
    }

    public void setAuthorizedUser( User authorizedUser ) {
      this.authorizedUser = authorizedUser;
    }

    /**
     * Name of the last service sent on this connection, null before the first push.
     */
    private String service = null;

    public void say( String service, Object message ) throws OmeaException {
      // The service name goes out only when it differs from the previous one, preceded by
      // SERVICE_CHANGE unless it is the first. Pushes to "/a", "/a", "/b" write "/a", m1, m2,
      // SERVICE_CHANGE, "/b", m3.
      if( JavaUtils.neq( this.service, service )) {
        if( this.service != null ) {
          say( CallParts.SERVICE_CHANGE );
        }
        say( service );
        this.service = service;
      }
      say( message );
    }
  }
}

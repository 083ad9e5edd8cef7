/*
 * Serves one named network service over an omea context. A bare CREATE_TRANSACTION call opens a
 * transaction and keeps the connection in a loop. That loop serves reads, updates and
 * transitory-object builds against the transaction until a commit or rollback succeeds. Every
 * other call goes to defaultHandle, which answers open-state, id and query requests against the
 * context directly. Errors from the context are sent back as the reply instead of being thrown,
 * while an unknown request type raises an OmeaIOException. The agent registers itself as a context
 * listener and broadcasts commit notices and open/close events to the service's callers through
 * the server.
 */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.TimePeriod;
import torn.omea.net.User;

/**
* Server side interface for omea network service. This allows for remote clients
* to connect and communicate through this agent with objects inside an omea context.
*/
public class OmeaServiceAgent implements ServiceAgent, ContextListener, OmeaCommunicationFlags
{
    /**
     * Listen timeout used only while waiting for a client to confirm that it received a commit
     * notice; 60 * 1000 gives 60000 in TimePeriod's unit.
     */
    private final TimePeriod DELIVER_CONFIRMATION = new TimePeriod( 60 * 1000 );

    private final Server server;
    private final String service;

    private final OmeaContext context;    

    public OmeaServiceAgent( OmeaContext context, Server server, String service )
    {
        this.server = server;
        this.service = service;
        this.context = context;

        // Registering here means commit and open/close events are broadcast from construction
        // onward, and the fields they use are already set.
        context.addContextListener( this );
    }

    public OmeaContext getContext()
    {
        return context;
    }

    private void defaultHandle( Object data, Call connection ) throws OmeaIOException
    {
        // IS_CONTEXT_OPEN arrives as a bare value. Any other request must be an Object[] of at
        // least {type, argument}, because the casts below assume that shape.
        if ( IS_CONTEXT_OPEN.equals( data ))
        {
            connection.say( context.isOpen() );
            return;
        }
        else
        {
            Object type = ((Object[]) data)[0];
            Object object = ((Object[]) data)[1];

            if ( GET_BY_ID.equals( type ))
            {
                OmeaObject omeaObject;

                try
                {
                    omeaObject = context.get( (OmeaObjectId) object );
                }
                catch ( OmeaException e )
                {
                    // Failures are answered with the exception object itself, so the client must
                    // tell an exception reply apart from a result.
                    connection.say( e );
                    return;
                }

                connection.say( omeaObject );
                return;
            }
            else if ( GET_BY_ID_IF_EXISTS.equals( type ))
            {
                OmeaObject omeaObject;

                try
                {
                    omeaObject = context.get( (OmeaObjectId) object, false );
                }
                catch ( OmeaException e )
                {
                    connection.say( e );
                    return;
                }

                connection.say( omeaObject );
                return;
            }
            else if ( GET_BY_QUERY.equals( type ))
            {
                ArrayList objects;

                try
                {
                    // An optional third element caps the result count. For example, {GET_BY_QUERY,
                    // q, 50} calls select(q, 50), while a two-element request selects with no
                    // limit. The element must be an Integer.
                    Integer maxAllowed = ( (Object[]) data ).length == 3 ? (Integer)( (Object[]) data )[2] : null;

                    QueryResult result = maxAllowed != null ?
                        context.select(( Query) object, maxAllowed.intValue() ) :
                        context.select( ( Query) object );

                    // The result is drained completely before replying. An exception partway
                    // through discards what was gathered and replies with the exception only.
                    objects = new ArrayList();
                    while ( result.hasNext() )
                        objects.add( result.next() );
                }
                catch ( OmeaException e )
                {
                    connection.say( e );
                    return;
                }

                // An empty result is sent as a zero-length OmeaObject array.
                connection.say(objects.toArray( new OmeaObject[ objects.size() ] ));
                return;
            }
            else
                throw new OmeaIOException( "Unknown request type: " + type );
        }
    }

    public void handleCall( Object data, Call connection ) throws OmeaIOException
    {
        // Only a bare CREATE_TRANSACTION switches into transaction mode. The connection then stays
        // in the loop below until a commit or rollback succeeds, or until an OmeaIOException ends
        // it.
        if ( CREATE_TRANSACTION.equals( data ))
        {
            IsolatedContext t;

            try
            {
                t = context.createTransaction();
            }
            catch ( OmeaException e )
            {
                connection.say( e );
                return;
            }

            // The transaction id is the first reply; every later request on this connection is
            // read with listenTo.
            connection.say( t.getTransactionId() );
            try
            {
                for ( ; ; )
                {
                    data = connection.listenTo();

                    if ( COMMIT_TRANSACTION.equals( data ))
                    {
                        TransactionNoticeDeliverConfirmation tn;

                        try
                        {
                            tn = t.commitAndClose();
                            // t is cleared only after a successful commit, so the rollback in the
                            // catch at the bottom never touches a committed transaction. A failed
                            // commit replies with the error and keeps the loop open, so the client
                            // can try again or roll back.
                            t = null;
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );                        
                            continue;
                        }

                        try
                        {
                            // A successful commit is answered with the notice instead of
                            // CONFIRMATION. The agent then waits for the client's confirmation
                            // under DELIVER_CONFIRMATION, and restores the connection's previous
                            // timeout afterwards.
                            connection.say( tn.getNotice() );

                            TimePeriod timeoutBefore = connection.getListenTimeout();
                            try
                            {
                                connection.setListenTimeout( DELIVER_CONFIRMATION );
                                CallParts.listenForConfirmation( connection );
                            }
                            finally
                            {
                                connection.setListenTimeout( timeoutBefore );
                            }
                        }
                        finally
                        {
                            // Runs even if sending the notice or waiting for confirmation failed.
                            // Because t is already null at that point, a resulting OmeaIOException
                            // propagates without a rollback.
                            tn.confirmNoticeDelivered();
                        }

                        break;
                    }
                    else if ( ROLLBACK_TRANSACTION.equals( data ))
                    {
                        try
                        {
                            t.rollbackAndClose();
                            t = null;
                        }
                        catch ( Exception e )
                        {
                            // This catch takes any Exception, not just OmeaException. The loop
                            // continues with t unchanged, so the transaction stays open.
                            connection.say( e );
                            continue;
                        }
                        
                        connection.say( CONFIRMATION );                    
                        break;
                    }

                    // Bare requests such as IS_CONTEXT_OPEN are answered by defaultHandle against
                    // the context, outside the transaction.
                    if ( ! ( data instanceof Object[] ))
                    {
                        defaultHandle( data, connection );
                        continue;
                    }

                    Object type = ((Object[]) data)[0];
                    Object object = ((Object[]) data)[1];
                    
                    // Inside the loop, reads go through t instead of the context. This query
                    // branch takes no third element, so no result cap applies here.
                    if ( GET_BY_QUERY.equals( type ))
                    {
                        ArrayList objects;

                        try
                        {
                            QueryResult result = t.select(( Query) object );

                            objects = new ArrayList();
                            while ( result.hasNext() )
                                objects.add( result.next() );
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );
                            continue;
                        }

                        connection.say(objects.toArray( new OmeaObject[ objects.size() ] ));                    
                    }
                    else if ( GET_BY_ID.equals( type ))
                    {
                        OmeaObject omeaObject;

                        try
                        {
                            omeaObject = t.get( (OmeaObjectId) object );
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );
                            continue;
                        }

                        connection.say( omeaObject );                    
                    }
                    else if ( GET_BY_ID_IF_EXISTS.equals( type ))
                    {
                        OmeaObject omeaObject;
                        try
                        {
                            omeaObject = t.get( (OmeaObjectId) object, false );
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );
                            continue;
                        }

                        connection.say( omeaObject );
                    }
                    else if ( UPDATE_OBJECTS.equals( type ))
                    {
                        // t is never null inside the loop, because it is cleared only right before
                        // a break.
                        assert t != null;
                        try
                        {
                            t.updateObjects(( Collection ) object );
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );
                            continue;
                        }

                        connection.say( CONFIRMATION );                    
                    }
                    else if ( GET_CREATABLE.equals( type ))
                    {
                        assert t != null;
                        try
                        {
                            // The built transitory object is itself the reply. An error is
                            // answered, and the loop carries on to the next request.
                            connection.say( t.buildTransitoryObject(( Query ) object ));
                        }
                        catch ( OmeaException e )
                        {
                            connection.say( e );
                        }
                    }
                    else
                        defaultHandle( data, connection );
                }
            }
            catch ( OmeaIOException e )
            {
                // the client left or broke off: its open transaction is rolled back
                if ( t != null )
                {
                    try
                    {
                        t.rollbackAndClose();
                    }
                    catch ( OmeaException rollbackFailed )
                    {
                        // A failed rollback is attached as suppressed, so the original I/O error
                        // is what propagates.
                        e.addSuppressed( rollbackFailed );
                    }
                }
                throw e;
            }
        }
        else
            defaultHandle( data, connection );
    }

    public void removeNotificationListener( User user )
    {
    }

    public void addNotificationListener( User user )
    {
    }

    /**
     * Every commit in the context is broadcast to all calls of this service. A client that
     * committed through this agent has already received the same notice directly.
     */
    public void transactionCommited( TransactionNotice t )
    {
        server.dispatchMessage(
            service,
            t,
            CallCases.ALL );
    }

    /**
     * Open and close events are sent as the CONTEXT_OPENED and CONTEXT_CLOSED flags to all calls
     * of the service.
     */
    public void contextOpened()
    {
        server.dispatchMessage(
            service,
            CONTEXT_OPENED,
            CallCases.ALL );
    }

    public void contextClosed()
    {
        server.dispatchMessage(
            service,
            CONTEXT_CLOSED,
            CallCases.ALL );
    }
}

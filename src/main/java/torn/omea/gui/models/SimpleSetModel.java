package torn.omea.gui.models;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.utils.Threads;
import torn.omea.utils.TimeoutExecutor;

/**
 * SimpleSetModel is a model of set, setted by one filter
 * (see {@link SimpleSetModel#setFilter<code>setFilter</code>}), which has
 * some dynamic features:
 * <ul><li>automatically updated after committed transactions
 *         (objects created, changed or deleted), <li>manually updated
 *         (using {@link SimpleSetModel#resetAll<code>resetAll</code>}),
 * <li>manually limited (using maximum count of objects to deliver).</ul></p>
 */
public class SimpleSetModel extends OmeaObjectSetModel
    implements ContextListener
{

    /**
     * maxAllowed is passed to select unchanged. addAtOnce is the number of objects handed to the
     * GUI per batch.
     */
    private final int maxAllowed;
    private final boolean useLocalFitting;
    private final int addAtOnce;

    private Query filter;

    public SimpleSetModel( OmeaContext context, Query initialFilter ){
        // Defaults: maxAllowed 0, local fitting on, and one object per batch.
        this( context, initialFilter, 0, true, 1 );
    }

    public SimpleSetModel( OmeaContext context, Query initialFilter,
            int maxAllowed, boolean useLocalFitting, int addAtOnce )
    {
        super( context, initialFilter.getPool() );
        this.maxAllowed = maxAllowed;
        this.useLocalFitting = useLocalFitting;
        this.addAtOnce = addAtOnce;
        context.addContextListener( this );
        setFilter( initialFilter );
    }

    public void setEmptyFilter(){
        setFilter( Queries.none( getPool() ) );
    }

    public void setFilter( Query filter ){
        // The filter must use this model's pool.
        assert getPool().equals( filter.getPool() );
        this.filter = filter;
        resetAll();
    }

    private final HashSet objects = new HashSet();

    /**
     * The current loading thread. Clearing it makes a running loader's batches and its final
     * "loaded" update be ignored.
     */
    private Thread loader;

    protected Set createObjects(){
        return objects;
    }

    public void resetAll(){
        loaded = false;
        // Nulling loader and updaterTask turns the background work already running into no-ops,
        // because each compares itself against these fields.
        loader = null; updaterTask = null;
        objects.clear();
        super.resetAll();
    }

    private void handleObject( OmeaObjectId object, boolean shouldBe ){
        // Does nothing when the object is already in the wanted state, so no duplicate events are
        // fired.
        if( objects.contains( object ) == shouldBe ) return;
        if( shouldBe ){
            objects.add( object );
            fireObjectInserted( object );
        } else {
            objects.remove( object );
            fireObjectRemoved( object );
        }
    }

    /**
     * Initialize background loading of model data.
     */
    public void startLazyLoading(){
        // At most one loader runs per reset.
        if( loader != null ) return;
        // loaderTask and transferStarted are invoked by name through MethodInvocation, so renaming
        // them breaks this call.
        loader = Threads.startAsynchronous( "DynamicSet asynchronous loader", true,
                Dynamic.runnable( new MethodInvocation( this, "loaderTask" ) ) );
    }

    public void loaderTask(){
        // invokeLater runs in posting order, so this start is always counted before the completion
        // or failure posted below.
        SwingUtilities.invokeLater( Dynamic.runnable( new MethodInvocation( this, "transferStarted" ) ) );

        boolean stopped;
        try {
            stopped = !loadDataUntilStopped();
        } catch( final OmeaException e ){
            SwingUtilities.invokeLater( new Runnable(){
                public void run(){
                    transferFailed();
                    // display the error
                    transferError( e );
                }
            });
            return;
        }

        // Posted even when loading was stopped, so the transfer count stays balanced.
        SwingUtilities.invokeLater( Dynamic.runnable(
                new MethodInvocation( this, "transferCompleted" ) ) );

        if( stopped )
            return;

        // if everything completed successfully, change
        // the `loaded` flag to true
        Thread thisLoader = Thread.currentThread();

        SwingUtilities.invokeLater( new Runnable(){
            public void run(){
                // do not change the `loaded` flag when we are a zombie,
                // or someone has changed state of the `loaded` flag, while
                // we ware loading the model
                if( thisLoader != loader )
                    return;
                loaded = true;
            }
        } );
    }

    /**
     * Fetches the objects fitting the filter and hands them to the GUI
     * in batches of <code>addAtOnce</code> objects. Returns false when
     * handing the objects to the GUI has been stopped.
     */
    private boolean loadDataUntilStopped() throws OmeaException
    {
        QueryResult result = context.select( filter, maxAllowed );

        final Thread thisLoader = Thread.currentThread();
        // Objects are collected here and flushed every addAtOnce items; for example, with 3 there
        // is one GUI call per third object.
        final ArrayList awaitingToSendToGUI = new ArrayList( addAtOnce );

        while( result.hasNext() ){
            awaitingToSendToGUI.add( result.next().getId() );

            if( awaitingToSendToGUI.size() < addAtOnce ) continue;

            try {
                // invokeAndWait blocks this thread until the GUI has emptied the buffer, so the
                // buffer is never filled and drained at the same time.
                SwingUtilities.invokeAndWait( new Runnable(){
                    public void run(){
                        if( thisLoader != loader )
                            throw new RuntimeException( "Stop the thread" );

                        while( !awaitingToSendToGUI.isEmpty() ){
                            OmeaObjectId object = (OmeaObjectId)
                                awaitingToSendToGUI.remove( awaitingToSendToGUI.size() - 1 );
                            // Objects already present, such as ones added from a transaction
                            // notice, fire no second insert.
                            if( objects.add( object ) )
                                fireObjectInserted( object );
                        }
                    }
                } );
            } catch( InterruptedException e ){
            } catch( InvocationTargetException e ){
                // if loading has thrown an exception,
                // just return
                return false;
            }
        }

        // rest send to the GUI as well
        if( !awaitingToSendToGUI.isEmpty() ){
         try {
            SwingUtilities.invokeAndWait( new Runnable(){
                public void run(){
                    if( thisLoader != loader )
                        throw new RuntimeException( "Stop the thread" );

                    while( !awaitingToSendToGUI.isEmpty() ){
                        OmeaObjectId object = (OmeaObjectId)
                            awaitingToSendToGUI.remove( awaitingToSendToGUI.size() - 1 );
                        if( objects.add( object ) )
                            fireObjectInserted( object );
                    }
                }
            } );
          } catch( InterruptedException e ){
          } catch( InvocationTargetException e ){
            // if loading has thrown an exception,
            // just return
            return false;
          }
        }

        return true;
    }

    private TimeoutExecutor updater = null;
    private BackgroundUpdaterTask updaterTask = null;

    private void fitObjectInBackground( OmeaObjectId id ){
        // A new executor and task are created after each reset; results of an older task are
        // ignored.
        if( updaterTask == null )
            updater = new TimeoutExecutor( 50, updaterTask = new BackgroundUpdaterTask() );
        updater.addObject( id );
    }

    class BackgroundUpdaterTask implements TimeoutExecutor.Task {

        public void performObjects( final Collection objects ) throws Throwable {
            SwingUtilities.invokeLater( Dynamic.runnable(
                    new MethodInvocation( SimpleSetModel.this, "transferStarted" ) ) );

            final HashSet output;

            try {
                // A single query checks the whole batch: the filter combined with membership in
                // the batch.
                QueryResult result = context.select( Queries.and( filter, Queries.oneOf( objects ) ) );
                output = new HashSet();

                while( result.hasNext() )
                    output.add( result.next().getId() );

            } catch( OmeaException e ){
                SwingUtilities.invokeLater( new Runnable(){
                    public void run(){
                        transferFailed();
                        transferError( e );
                        // After a failed check, the model is reset and starts empty.
                        resetAll();
                    }
                } );
                return;
            }

            SwingUtilities.invokeLater( new Runnable(){
                public void run(){
                    for( Iterator i = objects.iterator(); i.hasNext(); ){
                        OmeaObjectId id = (OmeaObjectId)i.next();
                        boolean fits = output.contains( id );
                        // Checked for each object, so a reset during this loop stops the remaining
                        // updates.
                        if( BackgroundUpdaterTask.this != updaterTask )
                            break;
                        handleObject( id, fits );
                    }

                    // Runs even when the loop was stopped, which balances the transferStarted
                    // posted above.
                    transferCompleted();
                }
            } );
        }
    }

    public void contextStarted(){
    }

    public void contextStoped(){
    }

    public void transactionCommited( final TransactionNotice notice ){
        // don't cause threading problems --- all changes
        // should be realized theoretically from AWT thread
        SwingUtilities.invokeLater( new Runnable(){
            public void run(){

                // if objects have been deleted, check them ...
                Collection objects = notice.getDeletedObjects();
                // Deletions are processed first, so they always remove the object from the set.
                for( Iterator i = objects.iterator(); i.hasNext(); ){
                    OmeaObjectId object = (OmeaObjectId)i.next();

                    // do not process any other than this pool objects
                    if( !getPool().equals( object.getPool() ) ) continue;

                    // it has been deleted, so remove it
                    handleObject( object, false );
                }

                // if objects have been created, check them ...
                objects = notice.getCreatedObjects();
                for( Iterator i = objects.iterator(); i.hasNext(); ){
                    OmeaObjectId object = (OmeaObjectId)i.next();

                    // do not process any other than this pool objects
                    if( !getPool().equals( object.getPool() ) ) continue;

                    // if needed, check object using local data only
                    if( useLocalFitting ){
                        try {
                            // add it only if it fits the filter
                            if( filter.fitsCached( context, object ) )
                                handleObject( object, true );
                        } catch( OmeaObjectUnavailableException e ){
                            // not available locally,
                            // check it in the background
                            fitObjectInBackground( object );
                        }
                    }

                    // when we have no local cache, just make background query
                    else fitObjectInBackground( object );
                }

                // if objects have been changed, check them ...
                objects = notice.getChangedObjects();
                for( Iterator i = objects.iterator(); i.hasNext(); ){
                    OmeaObjectId object = (OmeaObjectId)i.next();

                    // do not process any other than this pool objects
                    if( !getPool().equals( object.getPool() ) ) continue;

                    // if needed, check object using local data only
                    if( useLocalFitting ){
                        try {
                            // A changed object may either enter or leave the set, so the fit
                            // result is passed through as is.
                            handleObject( object, filter.fitsCached( context, object ) );
                        } catch( OmeaObjectUnavailableException e ){
                            fitObjectInBackground( object );
                        }
                    }

                    // when we have no local cache, just make background query
                    else fitObjectInBackground( object );
                }

            }
        } );
    }

    public void contextOpened(){
        // don't cause threading problems
        SwingUtilities.invokeLater( new Runnable(){
            public void run(){
                // Reopening reloads from scratch: objects are cleared and loaded becomes false.
                resetAll();
            }
        } );
    }

    public void contextClosed(){
    }
}

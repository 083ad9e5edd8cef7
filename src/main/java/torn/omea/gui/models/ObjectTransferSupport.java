/*
 * Keeps a nested count of running transfers and notifies registered listeners only when the first
 * one starts and when the last one ends, either completed or failed. The state moves from READY to
 * WAITING on the first start and back to READY or FAILED when the count returns to zero, while
 * errors pass straight to listeners without touching the count. A single lazily created forwarding
 * listener lets other models' transfers feed the same count, so every start must be balanced by
 * one completed or failed call.
 */
package torn.omea.gui.models;

import java.util.ArrayList;

import torn.omea.framework.errors.OmeaException;

/**
 * Support for implementing <code>ObjectTransferModel</code>
 * interface in a subclass.
 */
public class ObjectTransferSupport implements ObjectTransferModel {

    private final ArrayList listeners = new ArrayList(2);

    public void addObjectTransferListener( ObjectTransferListener l ){
        listeners.add( l );
    }
    public void removeObjectTransferListener( ObjectTransferListener l ){
        // Removal must mirror an earlier add; removing an unregistered listener throws.
        if( !listeners.remove( l ) )
            throw new RuntimeException( "Listener has not been registered: " + l );
    }

    private ObjectTransferState state = ObjectTransferState.READY;

    public ObjectTransferState getObjectTransferState(){
        return state;
    }

    private int transferCount = 0;

    /** Notify listeners that transfer has just started. */
    public void transferStarted(){
        // Only the step from 0 to 1 notifies; a second overlapping start (1 to 2) is counted
        // silently.
        transferCount++;
        if( transferCount == 1 ){
            state = ObjectTransferState.WAITING;
            for( int i=0; i<listeners.size(); i++ )
                ((ObjectTransferListener)listeners.get( i ))
                .objectTransferStarted();
        }
    }

    /** Notify listeners about some error.*/
    public void transferError( OmeaException ex ){
        for( int i=0; i<listeners.size(); i++ )
            ((ObjectTransferListener)listeners.get( i ))
            .objectTransferError( ex );
    }

    /** Notify listeners that transfer has been finished. */
    public void transferCompleted(){
        // With two transfers running, the first completion takes the count from 2 to 1 and fires
        // nothing; only the last one notifies.
        transferCount--;
        if( transferCount == 0 ){
            state = ObjectTransferState.READY;
            // Listeners are copied to an array first, so a listener may remove itself during
            // notification without disturbing the loop.
            Object[] ls = listeners.toArray();
            for( int i=0; i<ls.length; i++ )
                ((ObjectTransferListener)ls[ i ])
                .objectTransferCompleted();
        }
    }

    /** Notify listeners that some another transfer failed. */
    public void transferFailed(){
        transferCount--;
        if( transferCount == 0 ){
            // FAILED is set only when the last ending call is a failure; an earlier failure while
            // others are still running leaves no trace in the state.
            state = ObjectTransferState.FAILED;
            Object[] ls = listeners.toArray();
            for( int i=0; i<ls.length; i++ )
                ((ObjectTransferListener)ls[ i ])
                .objectTransferFailed();
        }
    }

    private ObjectTransferListener listener = null;

    /**
     * One shared instance is needed so that dropAnotherTransfers removes the very object
     * useAnotherTransfers added; a new instance would not be found and removal would throw.
     */
    private ObjectTransferListener getListener(){
        if( listener == null ){
            listener = new ObjectTransferListener(){
                public void objectTransferStarted(){
                    transferStarted();
                }
                public void objectTransferCompleted(){
                    transferCompleted();
                }
                public void objectTransferFailed(){
                    transferFailed();
                }
                public void objectTransferError( OmeaException ex ){
                    transferError( ex );
                }
            };
        }
        return listener;
    }

    public void useAnotherTransfers( ObjectTransferModel model ){
        // A model already mid-transfer will later report completion, so its pending start is
        // counted now to keep the count balanced.
        if( model.getObjectTransferState() == ObjectTransferState.WAITING )
            transferStarted();
        model.addObjectTransferListener( getListener() );
    }

    public void dropAnotherTransfers( ObjectTransferModel model ){
        model.removeObjectTransferListener( getListener() );
        // Once detached, a still-waiting model can no longer report its end, so its earlier
        // counted start is balanced here.
        if( model.getObjectTransferState() == ObjectTransferState.WAITING )
            transferCompleted();
    }
}

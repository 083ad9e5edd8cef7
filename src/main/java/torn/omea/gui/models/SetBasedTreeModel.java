package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/** Presents the objects of an <code>ObjectSetModel</code> via the interface
  * <code>ObjectTreeModel</code>. The parent of each object is given by
  * <code>getParentFunction</code>; children are sorted by the values of
  * <code>sortBy</code>, compared with <code>sortMethod</code>.
  */
public class SetBasedTreeModel extends AbstractObjectTreeModel
        implements SortableModel, ObjectSetListener, ObjectChangesListener {

    private final ObjectSetModel           source;
    private final ObjectFunctionModel getParentFunction;

    private ObjectFunctionModel sortBy;
    private Comparator          sortMethod;

    public ObjectSetModel getSource(){
        return source;
    }

    /**
     * One node per displayed object; the root node has a null object. Each childs list is kept
     * sorted by compareTo, so binarySearch finds both positions and insertion points.
     */
    private class Data implements Comparable<Data> {

        private final Object object;
        /**
         * Unique per node, because dataCreated only increases. It breaks ties left by equal hash
         * codes, which makes the ordering total.
         */
        private final int    serial = ++dataCreated;
        private Object       valueToCompare;
        private boolean      unavailable = true;

        private Data      parent = null;
        private ArrayList<Data> childs = null;

        public Data( Object id ) {
            // Only the root may have a null id. The root is built while the field root is still
            // null, which is what lets this assert pass for it.
            assert id != null || root == null;
            object = id;
            if( id != null )
                objectToData.put( id, this );
        }

        /**
         * Available values come first in sortMethod order and unavailable ones last. A node's key
         * must not change while it sits in a childs list, or binarySearch stops finding it.
         */
        public int compareTo( Data o ) {
            // if there are some unavailable objects,
            // they are "greatest" in tree
            if( unavailable )
                return o.unavailable ? compareHashes( o ) : 1;
            if( o.unavailable )
                return -1;

            int result = sortMethod.compare( valueToCompare, o.valueToCompare );
            if( result != 0 )
                return result;

            // equal sort values: order by hash code
            return compareHashes( o );
        }

        // equal hash codes: order by creation
        private int compareHashes( Data o ){
            int result = Integer.compare( object.hashCode(), o.object.hashCode() );
            return result != 0 ? result : Integer.compare( serial, o.serial );
        }

        public void hide(){
            if( parent == null || parent.childs == null )
                return;

            // we do not have to hide anything,
            // when we are not a child of parent
            int indexOf = Collections.binarySearch( parent.childs, this );
            if( indexOf < 0 ) return;

            // hide the object from the parent
            parent.childs.remove( indexOf );
            // The index is the position the object had just before its removal.
            fireObjectRemoved( parent, indexOf, this );
        }

        public void show(){
            assert parent != null;

            // create the child list of the parent lazily
            if( parent.childs == null )
                parent.childs = new ArrayList<Data>( 2 );

            // already shown under the parent
            int indexOf = Collections.binarySearch( parent.childs, this );
            if( indexOf >= 0 )
                return;

            // the index to insert the object with
            indexOf = -indexOf - 1;
            parent.childs.add( indexOf, this );

            // fire the event to tree
            fireObjectInserted( parent, indexOf, this );
            // Objects whose parent was not yet shown were placed under root; they now move here.
            objectShown();
        }

        private void objectShown(){
            assert root != null;
            ArrayList<Data> rootChilds = root.childs;
            if( rootChilds == null )
                return;

            // move root children whose parent is this object under it
            for( int i=rootChilds.size()-1; i>=0; i-- ){
                // a nested show may have moved more root children
                if( i >= rootChilds.size() ) continue;
                Data rootChild = rootChilds.get( i );
                try {
                    Object childParent = getParentFunction.getResult( rootChild.object );
                    if( !equals( childParent, object ) ) continue;
                } catch( TemporaryUnavailableException e ){
                    continue;
                }

                // hide must run before parent changes, because it searches the current parent's
                // list.
                rootChild.hide();
                rootChild.parent = this;
                rootChild.show();
            }
        }

        public void refresh(){
            Object newParent;

            // get parent (just like normally)
            try {
                newParent = getParentFunction.getResult( object );
            } catch( TemporaryUnavailableException e ){
                // just hide the division when exception occured
                hide(); parent = null;
                return;
            }

            // if we have different parent, remove from current division
            if( parent == null || !equals( parent.object, newParent ) ){
                hide();

                // remember a parent
                parent = objectToData.get( newParent );
                if( parent == null )
                    parent = root;
            }

            // get new value to compare (just like normally)
            Object newValueToCompare = null;
            try {
                newValueToCompare = sortBy.getResult( object );
                // The old key must be hidden before valueToCompare changes, otherwise the sorted
                // parent list would be corrupted. show reinserts the object at its new place.
                if( !equalsWithTemporary( unavailable, valueToCompare, false, newValueToCompare ) ){
                    hide();
                    valueToCompare = newValueToCompare;
                    unavailable = false;
                }
            } catch( TemporaryUnavailableException e ){
                // Here newValueToCompare is still null; only the unavailable flag really matters.
                if( !equalsWithTemporary( unavailable, valueToCompare, true, newValueToCompare ) ){
                    hide();
                    valueToCompare = newValueToCompare;
                    unavailable = true;
                }
            }

            // finally show the object in its place
            show();
        }

        /**
         * Treats "unavailable" as a value of its own: two unavailable results are equal, and one
         * unavailable and one available are different.
         */
        private boolean equalsWithTemporary( boolean u1, Object o1, boolean u2, Object o2 ){
            // if exception was not raised ...
            if( !u1 && !u2 )
                // return the standard comparison of objects
                return equals( o1, o2 );
            // otherwise, if there is some exception, return true, if both of them
            // has raised that exception
            else return u1 && u2;
        }

        private boolean equals( Object o1, Object o2 ){
            if( o1 == null || o2 == null )
                return o1 == null && o2 == null;
            else return o1.equals( o2 );
        }
    }

    private HashMap<Object,Data> objectToData = new HashMap<Object,Data>();
    private int dataCreated;
    /**
     * The root node gets serial 1 and is never entered in objectToData.
     */
    private final Data root = new Data( null );

    public SetBasedTreeModel( ObjectSetModel set, ObjectFunctionModel getParentFunction, final ObjectFunctionModel sortBy, final Comparator sortMethod ){
        source = set;
        this.sortMethod = sortMethod;
        this.sortBy = sortBy;
        this.getParentFunction = getParentFunction;
        sortBy.addObjectChangesListener( this );
        getParentFunction.addObjectChangesListener( this );
        useAnotherTransfers( set );
        useAnotherTransfers( sortBy );
        useAnotherTransfers( getParentFunction );
        // The initial build fires nothing. The set listener is registered only afterwards, so no
        // set events arrive before the tree exists.
        setIgnoreFire( true );
        refreshLocal();
        setIgnoreFire( false );
        set.addObjectSetListener( this );
    }

    public void sortUsingModels( ObjectFunctionModel sortBy, Comparator sortMethod ){
        this.sortBy.removeObjectChangesListener( this );
        dropAnotherTransfers( this.sortBy );
        this.sortBy = sortBy;
        this.sortBy.addObjectChangesListener( this );
        useAnotherTransfers( sortBy );
        this.sortMethod = sortMethod;
        // The comparator has changed, so every list is rebuilt rather than resorted in place.
        refreshLocal();
    }

    private Data getDataForObject( Object object ){
        assert object != null;
        // ROOT is matched by identity, so only the constant itself means the root.
        if( object == ROOT ) return root;
        else return objectToData.get( object );
    }

    private Object getObjectForData( Data data ){
        if( data == null ) return null;
        if( data == root ) return ROOT;
        return data.object;
    }

    private void refreshLocal(){
        // Old nodes are discarded; the whole tree is rebuilt from the source set.
        root.childs = null;
        objectToData.clear();

        // When firing is already suppressed, as in the constructor, the caller restores it and no
        // contentChanged is sent.
        if( isIgnoreFire() ){
            for( Iterator i = source.getObjects().iterator(); i.hasNext(); )
                checkObject( i.next(), true );
        } else {
            setIgnoreFire( true );
            for( Iterator i = source.getObjects().iterator(); i.hasNext(); )
                checkObject( i.next(), true );
            setIgnoreFire( false );
            fireContentChanged();
        }
    }

    private void checkObject( Object id, boolean shouldBeDisplayed ){
        Data data = objectToData.get( id );

        if( !shouldBeDisplayed ){
            if( data == null ) return;
            // remove object data from tree
            data.hide();
            // Children of a removed object are re-shown under root. They stay in data.childs, but
            // that list is dropped with the node.
            objectToData.remove( id );
            if( data.childs != null )
                for( Data child : data.childs ){
                    child.parent = root;
                    child.show();
                }
        } else {
            // insert the data or refresh it
            if( data == null ) data = new Data( id );
            // refresh resolves the parent and sort key, then shows the node at its place.
            data.refresh();
        }
    }

    public void objectChanged( Object object ) {
        // A changed function value may belong to an object that has already left the source.
        checkObject( object, source.contains( object ) );
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted( Object object ) {
        checkObject( object, true );
    }

    public void objectRemoved( Object object ) {
        checkObject( object, false );
    }

    public boolean isLeaf( Object parent ) {
        if( parent == ROOT ) // ROOT is never a leaf
            return false;

        // parent must be ROOT or an object currently in the model; otherwise parentData is null.
        Data parentData = getDataForObject( parent );
        return parentData.childs == null || parentData.childs.size() == 0;
    }

    public int getChildCount( Object parent ){
        Data parentData = getDataForObject( parent );
        return parentData.childs == null ? 0 : parentData.childs.size();
    }

    public Object getChild( Object parent, int index ){
        return getObjectForData( getDataForObject( parent ).childs.get( index ) );
    }

    public int getChildIndex( Object parent, Object child ){
        Data childData = getDataForObject( child );
        Data parentData = getDataForObject( parent );
        if( childData == null || parentData == null || parentData.childs == null )
            return -1;

        // Valid only because childs is kept sorted by the same compareTo.
        int indexOf = Collections.binarySearch( parentData.childs, childData );
        return indexOf < 0 ? -1 : indexOf;
    }

    public Object getParent( Object child ){
        Data childData = getDataForObject( child );
        return childData == null ? null : getObjectForData( childData.parent );
    }

    private void fireObjectInserted( Data parent, int index, Data object ){
        fireObjectInserted( getObjectForData( parent ), index, getObjectForData( object ) );
    }
    private void fireObjectRemoved( Data parent, int index, Data object ){
        fireObjectRemoved( getObjectForData( parent ), index, getObjectForData( object ) );
    }
}

package torn.omea.gui.models;

/** Represents a model of tree-like structure.
  */
public interface ObjectTreeModel extends ObjectTransferModel {

    /**
     * Root is not a real object in tree. It is a virtual root, which has
     * the following characteristics:
     * <ul><li>isLeaf returns false.</li>
     *     <li>getParent - <code>ROOT</code> returns null.
     * </ul>
     */
    public static final Object ROOT = "ROOT";

    /**
     * Every method accepts ROOT for the virtual root. Valid child indexes run from 0 to
     * getChildCount( parent ) - 1.
     */
    public boolean isLeaf( Object parent );
    public int getChildCount( Object parent );
    public Object getChild( Object parent, int index );
    public int getChildIndex( Object parent, Object child );
    public Object getParent( Object child );
    
    public void addObjectTreeListener( ObjectTreeListener l );
    public void removeObjectTreeListener( ObjectTreeListener l );
}

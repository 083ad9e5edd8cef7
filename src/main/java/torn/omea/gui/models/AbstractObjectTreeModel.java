/*
 * Base for tree models that keeps the listener list and fires content, insertion and removal
 * events carrying the parent, the child's index and the child. While the ignoreFire flag is set,
 * all three fire methods return without notifying anyone. The flag stays set until a subclass
 * clears it with setIgnoreFire(false).
 */
package torn.omea.gui.models;

import java.util.ArrayList;

public abstract class AbstractObjectTreeModel extends ObjectTransferSupport implements ObjectTreeModel {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners management
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected final ArrayList<ObjectTreeListener> listeners = new ArrayList<ObjectTreeListener>(2);

    public void addObjectTreeListener(ObjectTreeListener l) {
        listeners.add(l);
    }

    public void removeObjectTreeListener(ObjectTreeListener l) {
        // Here an unregistered listener is an error that throws, whereas the set model's removal
        // ignores it.
        if(!listeners.remove(l))
            throw new RuntimeException("Listener has not been registered: " + l);
    }

    ////////////////////////////////////////////

    private boolean ignoreFire = false;

    protected void setIgnoreFire(boolean ignore) {
        this.ignoreFire = ignore;
    }

    protected boolean isIgnoreFire() {
        return ignoreFire;
    }

    ////////////////////////////////////////////

    protected void fireContentChanged() {
        if(ignoreFire) return;

        // The list is indexed on each pass, so a listener added during a callback is also reached
        // in that same pass.
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).contentChanged();
    }

    protected void fireObjectInserted(Object parent, int index, Object object) {
        if(ignoreFire) return;

        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).objectInserted(parent, index, object);
    }

    protected void fireObjectRemoved(Object parent, int index, Object object) {
        if(ignoreFire) return;

        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).objectRemoved(parent, index, object);
    }
}

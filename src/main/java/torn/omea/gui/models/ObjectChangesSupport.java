/*
 * Holds listeners for per-object change events and fires objectChanged for one object or
 * allObjectsChanged for all of them. Function models delegate their listener methods to it.
 */
package torn.omea.gui.models;

import java.util.ArrayList;

public class ObjectChangesSupport<O> implements ObjectChangesModel<O> {

    private final ArrayList<ObjectChangesListener<? super O>> listeners = new ArrayList<ObjectChangesListener<? super O>>(2);

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        listeners.add(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        // Removing a listener that was never added throws a RuntimeException.
        if(!listeners.remove(l))
            throw new RuntimeException("Listener has not been registered: " + l);
    }

    public void fireObjectChanged(O object) {
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).objectChanged(object);
    }

    public void fireAllObjectsChanged() {
        for(int i = 0; i < listeners.size(); i++)
            listeners.get(i).allObjectsChanged();
    }

}

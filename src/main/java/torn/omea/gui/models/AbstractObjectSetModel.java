/*
 * Base for set models. A subclass hands over its backing set once through createObjects, and this
 * class wraps it in a cached read-only view. It also keeps the object space and a listener list,
 * and offers fire methods that subclasses call after changing the backing set. Iterating or sizing
 * the view calls startLazyLoading first, so reading the set is what starts loading.
 */
package torn.omea.gui.models;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

public abstract class AbstractObjectSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O> {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ObjectSetModel Interface Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    private final ObjectSpace space;

    protected AbstractObjectSetModel(ObjectSpace space) {
        this.space = space;
    }

    public ObjectSpace getSpace() {
        return space;
    }

    ////////////////////////////////////////////

    private Set<O> unmodifiable = null;

    /**
     * Builds the view on the first call only, so createObjects runs once. The view reads the
     * subclass's set live, so later changes to that set show through without a rebuild. Removal
     * through the view's iterator throws UnsupportedOperationException.
     */
    public Set<O> getObjects() {
        if(unmodifiable == null) {
            final Set<O> objects = createObjects();

            unmodifiable = new AbstractSet<O>() {
                public Iterator<O> iterator() {
                    startLazyLoading();

                    return new Iterator<O>() {
                        Iterator<? extends O> i = objects.iterator();

                        public boolean hasNext() { return i.hasNext(); }
                        public O next() { return i.next(); }
                        public void remove() { throw new UnsupportedOperationException(); }
                    };
                }

                public int size() {
                    startLazyLoading();

                    return objects.size();
                }

                // Unlike iterator and size, isEmpty, contains and containsAll read the backing set
                // without calling startLazyLoading, so they answer from whatever is loaded so far.
                public boolean isEmpty() {
                    return objects.isEmpty();
                }

                public boolean contains(Object o) {
                    return objects.contains(o);
                }

                public boolean containsAll(Collection<?> c) {
                    return objects.containsAll(c);
                }
            };
        }

        return unmodifiable;
    }

    protected abstract Set<O> createObjects();

    public int getObjectCount() {
        // Goes through the view's size, so asking for the count also starts lazy loading.
        return getObjects().size();
    }

    public boolean contains(Object object) {
        // Try to avoid laze-loading cascade.
        ObjectSpace space = getSpace();

        // An object outside the space answers false at once, without building or reading the view.
        if(!space.isValid(object)) return false;

        return getObjects().contains(object);
    }

    ////////////////////////////////////////////

    private final ArrayList<ObjectSetListener<? super O>> listeners = new ArrayList<ObjectSetListener<? super O>>(2);

    /**
     * Duplicates are allowed, and a listener added twice is notified twice; removing an unknown
     * listener is silently ignored.
     */
    public void addObjectSetListener(ObjectSetListener<? super O> l) {
        listeners.add(l);
    }

    public void removeObjectSetListener(ObjectSetListener<? super O> l) {
        listeners.remove(l);
    }

    ////////////////////////////////////////////

    protected void fireContentChanged() {
        // The for-each loop requires that no listener is added or removed from inside a callback,
        // or the iteration throws ConcurrentModificationException.
        for(ObjectSetListener<? super O> listener : listeners)
            listener.contentChanged();
    }

    protected void fireObjectInserted(O object) {
        for(ObjectSetListener<? super O> listener : listeners)
            listener.objectInserted(object);
    }

    protected void fireObjectRemoved(O object) {
        for(ObjectSetListener<? super O> listener : listeners)
            listener.objectRemoved(object);
    }
}

/*
 * Shows the objects of a set model as a list sorted by a key that a function model computes for
 * each object. Each object is wrapped in a Pair that holds its key. The pairs are kept ordered in
 * sortedPairs for binary search, and pairsByObject maps each object to its pair. Set events add or
 * remove one pair, function change events re-key one object by removing and re-inserting it, and
 * whole-content events rebuild everything. Each change is forwarded to list listeners with the
 * position involved, and objects whose key is temporarily unavailable are left out.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.TemporaryUnavailableException;

public class SetBasedListModel<E> extends ObjectTransferSupport implements SortableModel<E>, ObjectListModel<E>, ObjectSetListener<E>, ObjectChangesListener<E> {

    private final ObjectSetModel<E> root;
    private Comparator comparator;
    private ObjectFunctionModel<E, ?> function;

    /**
     * Orders pairs by key using the current comparator, then by hashCode, then by serial. Serials
     * are distinct, so two different pairs never compare equal: a binary search for a stored pair
     * finds exactly that pair, and a search for a new pair always misses.
     */
    private class Pair implements Comparable {

        public final E object;
        public final Object key;
        /**
         * Taken from the enclosing model's counter, so it is unique among the pairs this model
         * creates.
         */
        private final int serial = ++pairsCreated;

        public Pair(E object, Object key) {
            this.object = object;
            this.key = key;
        }

        /**
         * Compares the key captured when the pair was made, not a fresh function result, so a pair
         * can still be found after its object's key has changed.
         */
        public int compareTo(Object o) {
            int result = comparator.compare(key, ((Pair) o).key);
            if (result != 0) {
                return result;
            } else {
                result = Integer.compare(hashCode(), o.hashCode());
                return result != 0 ? result : Integer.compare(serial, ((Pair) o).serial);
            }
        }
    }

    /**
     * Holds only Pair instances; getObject casts them back.
     */
    private ArrayList<Comparable<Pair>> sortedPairs;
    private HashMap<E, Pair> pairsByObject;
    private int pairsCreated;

    /**
     * The function listener is attached before the first fill. The root listener is attached only
     * after refreshAll has loaded the root's current objects.
     */
    public SetBasedListModel(ObjectSetModel<E> root, ObjectFunctionModel<E, ?> feature, Comparator comparator) {

        this.sortedPairs = new ArrayList<Comparable<Pair>>();
        this.pairsByObject = new HashMap<E, Pair>();

        this.root = root;
        this.comparator = comparator;
        this.function = feature;

        feature.addObjectChangesListener(this);
        useAnotherTransfers(root);
        useAnotherTransfers(feature);

        refreshAll();
        root.addObjectSetListener(this);
    }

    /**
     * Detaches the old function's listener and transfer state first, so its later events no longer
     * reach this model. It then re-sorts everything with the new function and comparator.
     */
    public void sortUsingModels(ObjectFunctionModel<E, ?> function, Comparator comparator) {
        this.function.removeObjectChangesListener(this);
        dropAnotherTransfers(this.function);

        this.function = function;
        this.function.addObjectChangesListener(this);
        useAnotherTransfers(function);

        this.comparator = comparator;
        refreshAll();
    }

    /**
     * Listeners first get a content change against the emptied list, then one insert event for
     * each object that gets a key.
     */
    private void refreshAll() {
        sortedPairs.clear();
        pairsByObject.clear();
        fireContentChanged();
        for (E o : root.getObjects()) {
            addObject(o);
        }
    }

    /**
     * Objects without a pair are ignored. The position comes from a binary search for the stored
     * pair, which matches exactly one element.
     */
    private void removeObject(E object) {
        Pair pair = pairsByObject.get(object);
        if (pair == null) {
            return;
        }
        int index = Collections.binarySearch(sortedPairs, pair);
        sortedPairs.remove(index);
        pairsByObject.remove(pair.object);
        fireObjectRemoved(index, object);
    }

    /**
     * The key is fetched before the duplicate check, so an unavailable key skips the object even
     * if it is already listed.
     */
    private void addObject(E object) {

        Object key;
        try {
            key = function.getResult(object);
        } catch (TemporaryUnavailableException e) {
            return;
        }

        Pair pair = pairsByObject.get(object);
        if (pair != null) {
            return;
        }

        pair = new Pair(object, key);
        pairsByObject.put(object, pair);

        // The search never finds an equal pair, so it returns -(insertion point) - 1; for example,
        // -3 gives index 2.
        int index = -Collections.binarySearch(sortedPairs, pair) - 1;
        sortedPairs.add(index, pair);
        fireObjectInserted(index, object);
    }

    /**
     * Removes the old pair, found by its old key, and then inserts a new pair built from the fresh
     * key. If the fresh key is unavailable, the object stays out of the list after removal. An
     * object that had no pair is simply inserted.
     */
    private void moveObject(E object) {
        Pair pair = pairsByObject.get(object);
        if (pair != null) {
            int index = Collections.binarySearch(sortedPairs, pair);
            sortedPairs.remove(index);
            pairsByObject.remove(pair.object);
            fireObjectRemoved(index, object);
        }
        try {
            Object key = function.getResult(object);
            pair = new Pair(object, key);
            pairsByObject.put(object, pair);
            int index = -Collections.binarySearch(sortedPairs, pair) - 1;
            sortedPairs.add(index, pair);
            fireObjectInserted(index, object);
        } catch (TemporaryUnavailableException e) {
        }
    }

    public void objectChanged(E object) {
        moveObject(object);
    }

    public void allObjectsChanged() {
        refreshAll();
    }

    public void contentChanged() {
        refreshAll();
    }

    public void objectInserted(E object) {
        addObject(object);
    }

    public void objectRemoved(E object) {
        removeObject(object);
    }

    public int getObjectCount() {
        return sortedPairs.size();
    }

    /**
     * Indexes outside 0..count-1 give null instead of throwing.
     */
    public E getObject(int index) {
        if (index < 0 || index >= sortedPairs.size()) {
            return null;
        }
        return ((Pair) sortedPairs.get(index)).object;
    }

    /**
     * Returns -1 for objects not listed; otherwise binary-searches for the stored pair.
     */
    public int getIndex(Object object) {
        Pair pair = pairsByObject.get(object);
        if (pair == null) {
            return -1;
        }
        return Collections.binarySearch(sortedPairs, pair);
    }

    private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);

    public void addObjectListListener(final ObjectListListener<? super E> l) {
        listeners.add(l);
    }

    /**
     * Removing a listener that was never added throws.
     */
    public void removeObjectListListener(final ObjectListListener<? super E> l) {
        if (!listeners.remove(l)) {
            throw new RuntimeException("Listener has not been registered: " + l);
        }
    }

    private void fireContentChanged() {
        for (ObjectListListener<? super E> listener : listeners) {
            listener.contentChanged(this);
        }
    }

    private void fireObjectInserted(final int index, final E object) {
        for (ObjectListListener<? super E> listener : listeners) {
            listener.objectInserted(this, index, object);
        }
    }

    private void fireObjectRemoved(final int index, final E object) {
        for (ObjectListListener<? super E> listener : listeners) {
            listener.objectRemoved(this, index, object);
        }
    }
}

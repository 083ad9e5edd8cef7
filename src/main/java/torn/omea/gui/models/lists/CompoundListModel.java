/*
 * Concatenates several list models into one flat list and passes on their change events with
 * indexes moved into the combined range. The constructor registers this model as a listener on
 * every part and takes on each part's transfer state through useAnotherTransfers. Lookups walk the
 * parts in array order, subtracting or adding up each part's current count. Listeners added here
 * get every event with this compound model as its source.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;

public class CompoundListModel<E> extends ObjectTransferSupport implements ObjectListModel<E>, ObjectListListener<E> {

    /**
     * Stored as passed, without copying. The array order decides where each part's objects appear
     * in the combined list.
     */
    private final ObjectListModel<? extends E>[] models;

    public CompoundListModel(final ObjectListModel<? extends E>... models) {
        this.models = models;
        for (ObjectListModel<? extends E> model : models) {
            useAnotherTransfers(model);
            model.addObjectListListener(this);
        }
    }

    public int getObjectCount() {
        int sum = 0;
        for (ObjectListModel<? extends E> model : models) {
            sum += model.getObjectCount();
        }
        return sum;
    }

    /**
     * Skips whole parts until the index falls inside one. With parts of 3 and 2 objects, index 4
     * fails 4 < 3, becomes 1, and is answered by the second part. An index past the total returns
     * null.
     */
    public E getObject(int index) {
        for (ObjectListModel<? extends E> model : models) {
            int length = model.getObjectCount();
            if (index < length) {
                return model.getObject(index);
            }
            index -= length;
        }
        return null;
    }

    /**
     * Returns the first match in part order, so an object held by two parts reports its position
     * in the earlier one. With parts of 3 and 2 objects and the object at 0 in the second part,
     * the result is 3.
     */
    public int getIndex(Object object) {
        int before = 0;
        for (ObjectListModel<? extends E> model : models) {
            int index = model.getIndex(object);
            if (index != -1) {
                return before + index;
            }
            before += model.getObjectCount();
        }
        return -1;
    }

    private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);

    public void addObjectListListener(final ObjectListListener<? super E> l) {
        listeners.add(l);
    }

    public void removeObjectListListener(final ObjectListListener<? super E> l) {
        // Removing a listener that was never added throws instead of being ignored.
        if (!listeners.remove(l)) {
            throw new RuntimeException("Listener has not been registered: " + l);
        }
    }

    /**
     * A whole-content change in any part is reported as a change of the entire compound list; the
     * source argument is not used.
     */
    public void contentChanged(final ObjectListModel source) {
        for (ObjectListListener<? super E> listener : listeners) {
            listener.contentChanged(this);
        }
    }

    /**
     * The offset is the sum of the current counts of the parts ahead of the source. With parts of
     * 3 and 2 objects, an insert at 1 in the second part is reported at 4. If the source is not
     * one of the parts, nothing is fired.
     */
    public void objectInserted(final ObjectListModel source, final int index, final E object) {
        int before = 0;
        for (ObjectListModel<? extends E> model : models) {
            if (model == source) {
                for (ObjectListListener<? super E> listener : listeners) {
                    listener.objectInserted(this, before + index, object);
                }
                return;
            }
            before += model.getObjectCount();
        }
    }

    /**
     * Uses the same offset rule as objectInserted, summing the current counts of the parts ahead
     * of the source.
     */
    public void objectRemoved(final ObjectListModel source, final int index, final E object) {
        int before = 0;
        for (ObjectListModel<? extends E> model : models) {
            if (model == source) {
                for (ObjectListListener<? super E> listener : listeners) {
                    listener.objectRemoved(this, before + index, object);
                }
                return;
            }
            before += model.getObjectCount();
        }
    }
}

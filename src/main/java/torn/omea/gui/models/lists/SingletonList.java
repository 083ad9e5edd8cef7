/*
 * A fixed one-element list. The count is always 1, and getIndex matches by identity (==), not
 * equals. Because the content never changes and the transfer state is always READY, listener
 * registrations are accepted and dropped.
 */
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;

public class SingletonList<T> implements ObjectListModel<T> {

    private final T singleton;

    public SingletonList(T singleton) {
        this.singleton = singleton;
    }

    public int getObjectCount() {
        return 1;
    }

    public T getObject(int index) {
        // Any index other than 0 gives null.
        return index == 0 ? singleton : null;
    }

    public int getIndex(Object object) {
        return singleton == object ? 0 : -1;
    }

    public void addObjectListListener(ObjectListListener<? super T> l) {
        // never change
    }

    public void removeObjectListListener(ObjectListListener<? super T> l) {
        // never change
    }

    public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
    }

    public void addObjectTransferListener(ObjectTransferListener l) {
        // never temporaryUnavailable
    }

    public void removeObjectTransferListener(ObjectTransferListener l) {
        // never temporaryUnavailable
    }
}

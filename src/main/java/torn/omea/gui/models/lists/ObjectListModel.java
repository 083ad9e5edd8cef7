package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectListModel<E> extends ObjectTransferModel {

    int getObjectCount();

    /** Null when the index is out of range. */
    E getObject(int index);

    /** -1 when the object is not in the list. */
    int getIndex(Object object);

    void addObjectListListener(ObjectListListener<? super E> l);

    void removeObjectListListener(ObjectListListener<? super E> l);
}

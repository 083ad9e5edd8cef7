/*
 * Shows a list model as a tree of depth one: ROOT's children are the list's objects in list order,
 * and every other node is a leaf. List events are fired again as tree events, with ROOT as the
 * parent and the list index unchanged.
 */
package torn.omea.gui.models;

import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

public class FlatTreeModel extends AbstractObjectTreeModel implements ObjectListListener {

    private final ObjectListModel list;

    public FlatTreeModel(ObjectListModel list) {
        this.list = list;

        list.addObjectListListener(this);
        useAnotherTransfers(list);
    }

    public int getChildCount(Object parent) {
        return parent == ROOT ? list.getObjectCount() : 0;
    }

    public boolean isLeaf(Object parent) {
        return parent != ROOT;
    }

    public Object getParent(Object child) {
        // Objects not in the list have index -1, so they get no parent and null is returned.
        return list.getIndex(child) != -1 ? ROOT : null;
    }

    public Object getChild(Object parent, int index) {
        // Any parent other than ROOT has no children, so the result is null.
        return ROOT.equals(parent) ? list.getObject(index) : null;
    }

    public int getChildIndex(Object parent, Object object) {
        return ROOT.equals(parent) ? list.getIndex(object) : -1;
    }

    public void contentChanged(ObjectListModel source) {
        fireContentChanged();
    }

    public void objectInserted(ObjectListModel source, int index, Object object) {
        fireObjectInserted(ROOT, index, object);
    }

    public void objectRemoved(ObjectListModel source, int index, Object object) {
        fireObjectRemoved(ROOT, index, object);
    }
}

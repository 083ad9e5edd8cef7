/*
 * A comparison over the objects of one space, with listeners for object changes and the transfer
 * support of ObjectTransferModel.
 */
package torn.omea.gui.sorters;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectTransferModel;

/** Orders the objects of its space. */
public interface ObjectSorter extends ObjectTransferModel {

  ObjectSpace getSpace();

  int compare(Object o1, Object o2);

  void addObjectChangesListener(ObjectChangesListener listener);

  void removeObjectChangesListener(ObjectChangesListener listener);

}

/*
 * Maps slot names to function models and answers content reads and writes by delegating to the
 * function stored for the slot. Each added function gets one shared listener, which re-fires a
 * single-object change only when the object is valid in this model's space, and passes all-objects
 * changes through unchanged. Listeners of this model are kept in its own ObjectChangesSupport.
 */
package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.TemporaryUnavailableException;

public class DefaultContentModel<O> extends ObjectTransferSupport
  implements ObjectContentModel<O>
{
  public DefaultContentModel(ObjectSpace space) {
    this.space = space;
  }

  public ObjectSpace getSpace() {
    return this.space;
  }

  private final ObjectSpace space;

  public void add(String id, ObjectFunctionModel<? super O, ?> function) {
    // The function is stored first, then the shared listener is attached so its later changes
    // reach this model's listeners.
    slots.put(id, function);
    function.addObjectChangesListener(this.sharedChangesListener);
  }
  
  public boolean containsSlot(String id) {
    return slots.containsKey(id);
  }
  
  public Class getSlotClass(String slot) {
    // The slot must already have been added through add; the slot class is the common class of the
    // function's result space.
    return slots.get(slot).getResultSpace().commonClass();
  }

  public boolean isSlotEditable(String slot) {
    return slots.get(slot).isEditable();
  }

  public Object getContent(O object, String slot)
    throws TemporaryUnavailableException
  {
    // Reads go straight to the slot's function, which may throw TemporaryUnavailableException
    // while its value is not yet available.
    return slots.get(slot).getResult(object);
  }

  public void setContent(O object, String slot, Object value) 
  {
    slots.get(slot).updateResult(object, value);
  }

  public ObjectFunctionModel<? super O, ?> extractSlot(String slot) {
    return slots.get(slot);
  }

  private final HashMap<String, ObjectFunctionModel<? super O, ?>> slots
    = new HashMap<String, ObjectFunctionModel<? super O, ?>>();

  public void fireObjectChanged(O object) {
    changesSupport.fireObjectChanged(object);
  }

  public void fireAllObjectsChanged() {
    changesSupport.fireAllObjectsChanged();
  }

  public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
    changesSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
    changesSupport.removeObjectChangesListener(l);
  }

  private final ObjectChangesSupport<O> changesSupport = new ObjectChangesSupport<O>();

  /**
   * One listener instance serves every slot function, so a change in any slot is reported as a
   * change of the whole object.
   */
  private final ObjectChangesListener<Object> sharedChangesListener = 
     new ObjectChangesListener<Object>() {
      public void objectChanged(Object object) {
        // Only objects valid in this model's space are forwarded, which keeps the unchecked cast
        // to O limited to objects the space accepts.
        if (space.isValid(object)) {
          fireObjectChanged((O) object);
        }
      }
      public void allObjectsChanged() {
        fireAllObjectsChanged();
      }
  };
}

/*
 * Serves object content for Omea object ids from slots that hold either an OmeaFunctionModel or a
 * plain ObjectFunctionModel, dispatching on the stored type. Omea functions are read from their
 * cache with an accession tracer from OmeaFunctionSupport. When a needed object is not loaded, a
 * fetch is started and the read fails for now; the fetch later fires a change for the requesting
 * id so the caller reads again. Change listeners and transfer state are routed through the shared
 * support object, and every slot is read-only.
 */
package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.TemporaryUnavailableException;

public class OmeaContentModel extends ObjectTransferSupport 
  implements ObjectContentModel<OmeaObjectId> 
{
  public OmeaContentModel(ObjectSetModel<OmeaObjectId> holdObjects, OmeaContext context) {
    this.context = context;
    this.support = new OmeaFunctionSupport(holdObjects, context);
    // Fetches for missing objects are started on support (see getContent), so support's transfers
    // are combined into this model's through useAnotherTransfers.
    super.useAnotherTransfers(this.support);
  }
  private final OmeaContext context;
  private final OmeaFunctionSupport support;
  
  public void add(String id, OmeaFunctionModel function) {
    // No listener is attached here; changes for Omea function slots are detected through the
    // tracer that support hands out in getContent.
    slots.put(id, function);
  }
  
  public void add(String id, ObjectFunctionModel function) {
    slots.put(id, function);
    // Plain function changes are routed through support, whose fireObjectChanged also drops the
    // cached tracer for that id before notifying listeners.
    function.addObjectChangesListener(
      new ObjectChangesListener() {
        public void objectChanged(Object object) {
          support.fireObjectChanged((OmeaObjectId) object);
        }
        public void allObjectsChanged() {
          support.fireAllObjectsChanged();
        }
      }
    );
  }

  public boolean containsSlot(String id) {
    return slots.containsKey(id);
  }

  public ObjectSpace getSpace() {
    return this.support.getSpace();
  }
  
  public Class getSlotClass(String slot) {
    // The raw slot map holds both kinds of function, so the type test decides which way the result
    // class is obtained.
    Object handler = slots.get(slot);
    if (handler instanceof OmeaFunctionModel) {
      return ((OmeaFunctionModel) handler).getResultClass();
    }
    return ((ObjectFunctionModel) handler).getResultSpace().commonClass();
  }

  public boolean isSlotEditable(String slot) {
    // All slots are read-only, which is also what extractSlot passes to the bridge and why
    // setContent does nothing.
    return false;
  }

  public Object getContent(OmeaObjectId id, String slot)
    throws TemporaryUnavailableException
  {
    Object handler = slots.get(slot);

    if (handler instanceof OmeaFunctionModel) {
      try {
        // The tracer records each other object read while computing the value, so a later commit
        // touching any of them fires a change for id.
        return ((OmeaFunctionModel) handler).getCachedResult(context, id, support.getTracer(id));
      } catch (OmeaObjectUnavailableException e) {
        // The missing object is fetched on behalf of id; when the fetch completes, support fires a
        // change for id so the view asks again.
        support.fetchObject(id, e.getObjectId());
        throw new TemporaryUnavailableException();
      }
    } else {
      return ((ObjectFunctionModel) handler).getResult(id);
    }
  }
  
  public void setContent(OmeaObjectId object, String slot, Object value) {
  }
  

  
  public ObjectFunctionModel<OmeaObjectId, ?> extractSlot(String slot) {
    Object handler = slots.get(slot);
    if (handler instanceof OmeaFunctionModel) {
      // A new bridge is built on every call, wrapping the Omea function with this model's object
      // set, context and read-only flag.
      return new OmeaToFunctionBridge<>(
        this.support.getObjects(),
        this.context,
        (OmeaFunctionModel) handler, 
        isSlotEditable(slot)
      );
    }
    return (ObjectFunctionModel) handler;
  }

  private final HashMap slots = new HashMap();  

  //
  // changes support
  //
  
  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    this.support.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    this.support.removeObjectChangesListener(l);
  }


}

/*
 * Follows a reference slot: it resolves the source to an object id, loads that object from the
 * context and returns the id stored in the slot, so chained References walk a path of objects.
 * Cached variants use getCached and the others use get, while the tracer variants report each
 * object read. Writes set the slot on the editable copy of the resolved object. The result pool is
 * the pool the slot points into.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Reference implements OmeaIdFunction, java.io.Serializable {
  static final long serialVersionUID = -1683615395071473215L;

  private final OmeaIdFunction exp;

  private final String slot;

  public OmeaIdFunction getSource() {
    return exp;
  }

  public String getSlot() {
    return slot;
  }

  public Reference(OmeaIdFunction exp, String slot) {
    this.exp = exp;
    this.slot = slot;

    // When assertions are on, the source must yield ids and its result pool must declare the slot
    // as a reference.
    assert exp.getResultClass().isAssignableFrom(OmeaObjectId.class);
    assert exp.getResultPool().isReference(slot);
  }

  public Class getResultClass() {
    return OmeaObjectId.class;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaObjectUnavailableException {
    target = (OmeaObjectId) exp.getCachedResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.getCached(target, true);

    // Only the stored id is returned and the referenced object is not loaded here; for
    // "owner.address", the inner step loads the target and returns the owner id, and the outer
    // step loads the owner and returns the address id.
    OmeaObjectId id = obj.getReference(slot);

    // The object whose slot was read is reported, not the id being returned.
    tracer.objectAccessed(target);

    return id;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.get(target);

    OmeaObjectId id = obj.getReference(slot);

    tracer.objectAccessed(target);

    return id;
  }

  /**
   * Always true, because updateResult can set the slot whenever the context is editable.
   */
  public boolean canBeUpdated() {
    return true;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target) throws OmeaObjectUnavailableException {
    target = (OmeaObjectId) exp.getCachedResult(context, target);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.getCached(target, true);

    OmeaObjectId id = obj.getReference(slot);

    return id;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.get(target);

    OmeaObjectId id = obj.getReference(slot);

    return id;
  }

  /**
   * The value must be an OmeaObjectId or null; any other type fails the cast with
   * ClassCastException.
   */
  public void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException {
    if (!(context instanceof EditableContext)) {
      throw new OmeaException("Context is not editable");
    }

    // The target is resolved with getResult, which may load objects along the source chain, before
    // the slot is set.
    target = (OmeaObjectId) exp.getResult(context, target);

    if (target == null) {
      throw new OmeaException("Target does not present");
    }

    ((EditableContext) context).getEditable(target).setReference(slot, (OmeaObjectId) value);
  }

  public String toString() {
    if (exp instanceof OmeaId) {
      return slot;
    } else {
      return exp.toString() + '.' + slot;
    }
  }

  public OmeaPool getPool() {
    return exp.getPool();
  }

  /**
   * Asks the source's result pool which pool this slot refers to, so nested references resolve
   * their pools one step at a time.
   */
  public OmeaPool getResultPool() {
    return exp.getResultPool().getReferencedPool(slot);
  }
}

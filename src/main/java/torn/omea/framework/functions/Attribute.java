/*
 * Reads or writes a named attribute slot of the object that a source id function resolves to. The
 * source first maps the target id to another id, then the slot value is read from that object.
 * Cached variants load the object with context.getCached and the others with context.get, while
 * the tracer variants report each object whose slot they read. A null id from the source gives
 * null on reads but an exception on update.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Attribute implements OmeaFunctionModel, java.io.Serializable {
  static final long serialVersionUID = -5768453457761182088L;
  private final OmeaIdFunction exp;
  private final String slot;

  public OmeaIdFunction getSource() {
    return exp;
  }

  public String getSlot() {
    return slot;
  }

  public Attribute(OmeaIdFunction source, String slot) {
    this.exp = source;
    this.slot = slot;

    // These assertions run only when assertions are enabled; they check that the source yields ids
    // and that its result pool declares the slot as an attribute.
    assert source.getResultClass().isAssignableFrom(OmeaObjectId.class);
    assert source.getResultPool().isAttribute(slot);
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaObjectUnavailableException {
    target = (OmeaObjectId) exp.getCachedResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.getCached(target, true);
    
    // The object is reported only after it was fetched, so an unavailable object throws before any
    // access is recorded.
    tracer.objectAccessed(target);

    return obj.getAttribute(slot);
  }

  public Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.get(target);

    tracer.objectAccessed(target);

    return obj.getAttribute(slot);
  }

  /**
   * Always true, because writes go through updateResult to the editable copy of the resolved
   * object.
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

    return obj.getAttribute(slot);
  }

  public Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target);

    if (target == null) {
      return null;
    }

    OmeaObject obj = context.get(target);

    return obj.getAttribute(slot);
  }

  public void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException {
    // Writes require an EditableContext, and the source is resolved with the uncached getResult
    // before the slot is set.
    if (!(context instanceof EditableContext)) {
      throw new OmeaException("Context is not editable");
    }

    target = (OmeaObjectId) exp.getResult(context, target);

    // Unlike the reads, a missing target is an error here, since there is no object to write to.
    if (target == null) {
      throw new OmeaException("Target does not present");
    }

    ((EditableContext) context).getEditable(target).setAttribute(slot, value);
  }

  /**
   * The type comes from the result pool's declaration of the slot, not from any stored value.
   */
  public Class getResultClass() {
    return exp.getResultPool().getAttributeClass(slot);
  }

  /**
   * Directly over self the text is just the slot, e.g. "name"; over a chain it is the source's
   * text plus the slot, e.g. "owner.name".
   */
  public String toString() {
    if (exp instanceof OmeaId) {
      return slot;
    }
    return exp.toString() + '.' + slot;
  }

  public OmeaPool getPool() {
    return exp.getPool();
  }
}

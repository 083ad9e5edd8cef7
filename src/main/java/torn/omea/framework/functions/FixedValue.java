/*
 * A constant function: every evaluation returns the stored value whatever the context, target or
 * tracer, and every write is rejected. It has no input pool and never looks up an object, so it
 * can be evaluated without any loaded data.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Standard implementation of <tt>Omea</tt> function
 * that fixes some value.
 */
public class FixedValue implements OmeaFunctionModel, java.io.Serializable {
  static final long serialVersionUID = 207373228856242876L;
  private final Object value;

  public Object getValue() {
    return value;
  }

  public FixedValue(Object value) {
    this.value = value;
  }

  /**
   * String.valueOf prints "null" for a null value instead of throwing.
   */
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * A null value falls back to Object.class; otherwise the runtime class is used, so an Integer
   * gives Integer.class rather than any declared supertype.
   */
  public Class getResultClass() {
    return value == null ? Object.class : value.getClass();
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target) {
    return value;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException {
    return value;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) {
    return value;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException {
    return value;
  }

  public boolean canBeUpdated() {
    return false;
  }

  /**
   * Always throws, which matches canBeUpdated returning false.
   */
  public void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  public OmeaPool getPool() {
    return null;
  }
}

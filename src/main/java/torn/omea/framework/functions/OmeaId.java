/*
 * The identity id function: every evaluation returns the target id unchanged, so it sits at the
 * root of each reference or attribute chain. Its input pool and result pool are both the pool
 * given at construction, and it cannot be updated.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class OmeaId implements OmeaIdFunction, java.io.Serializable {
  static final long serialVersionUID = -6899169986174031547L;
  private final OmeaPool pool;

  public OmeaId(OmeaPool pool) {
    this.pool = pool;
  }

  public OmeaPool getPool() {
    return pool;
  }

  public Class getResultClass() {
    return OmeaObjectId.class;
  }

  /**
   * Nothing is read from the context and no access is recorded, even in the tracer variants.
   */
  public Object getCachedResult(OmeaContext context, OmeaObjectId target) throws OmeaObjectUnavailableException {
    return target;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException {
    return target;
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaObjectUnavailableException {
    return target;
  }

  public Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException {
    return target;
  }

  public boolean canBeUpdated() {
    return false;
  }

  public void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  public OmeaPool getResultPool() {
    return pool;
  }

  /**
   * Printed as the pool; Attribute and Reference directly over this omit it and show only their
   * slot.
   */
  public String toString() {
    return String.valueOf(pool);
  }
}

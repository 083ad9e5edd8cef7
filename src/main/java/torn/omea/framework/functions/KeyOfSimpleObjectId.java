/*
 * Maps the id produced by a source function to the key stored inside that id, which must be a
 * SimplePool.Id. No object is fetched from the context; the key is read from the id itself. The
 * tracer variants still report that id as accessed. Reads return null when the source yields null,
 * and writes are not supported.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class KeyOfSimpleObjectId implements OmeaFunctionModel, java.io.Serializable {
  static final long serialVersionUID = 9161889500894031407L;
  private final OmeaIdFunction exp;

  public KeyOfSimpleObjectId(OmeaIdFunction exp) {
    this.exp = exp;
  }

  /**
   * Casts the source's result pool to SimplePool, so a source over any other pool type fails here
   * with ClassCastException.
   */
  public Class getResultClass() {
    return ((SimplePool) exp.getResultPool()).getKeyClass();
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target) throws OmeaObjectUnavailableException {
    target = (OmeaObjectId) exp.getCachedResult(context, target);

    if (target == null) {
      return null;
    }

    // An id that is not a SimplePool.Id fails on this cast.
    return ((SimplePool.Id) target).getKey();
  }

  public Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target);

    if (target == null) {
      return null;
    }

    return ((SimplePool.Id) target).getKey();
  }

  public Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaObjectUnavailableException {
    target = (OmeaObjectId) exp.getCachedResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    // The resolved id is reported even though only its key is read, so callers tracking
    // dependencies still see it.
    tracer.objectAccessed(target);

    return ((SimplePool.Id) target).getKey();
  }

  public Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException {
    target = (OmeaObjectId) exp.getResult(context, target, tracer);

    if (target == null) {
      return null;
    }

    tracer.objectAccessed(target);

    return ((SimplePool.Id) target).getKey();
  }

  public boolean canBeUpdated() {
    return false;
  }

  public void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException {
    throw new OmeaException("Following operation is not supported");
  }

  /**
   * The input pool is the source's, because targets are handed on to it unchanged.
   */
  public OmeaPool getPool() {
    return exp.getPool();
  }

  /**
   * Over self of a pool P this prints "key(" followed by P's own text and ")".
   */
  public String toString() {
    return "key(" + exp + ')';
  }
}

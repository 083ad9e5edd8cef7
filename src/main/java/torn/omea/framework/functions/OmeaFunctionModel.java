/*
 * The contract for functions evaluated against a target object id within a context. Each function
 * reports the pool its targets come from and the class of its result. It evaluates either from the
 * cache or fully, with or without access tracing, and may support writing a value back.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public interface OmeaFunctionModel {
  OmeaPool getPool();

  Class getResultClass();

  Object getCachedResult(OmeaContext context, OmeaObjectId target) throws OmeaObjectUnavailableException;

  Object getResult(OmeaContext context, OmeaObjectId target) throws OmeaException;

  Object getCachedResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaObjectUnavailableException;

  Object getResult(OmeaContext context, OmeaObjectId target, AccessionTracer tracer) throws OmeaException;

  /**
   * Implementations here that return false always throw from updateResult, so check this first.
   */
  boolean canBeUpdated();

  void updateResult(OmeaContext context, OmeaObjectId target, Object value) throws OmeaException;
}

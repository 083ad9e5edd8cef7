/*
 * Abstract base for Omea function models that only work through the cached, traced call.
 * Subclasses implement getCachedResult with an AccessionTracer, starting from the id produced by
 * the nested source function. All other result methods throw RuntimeException, and update throws
 * OmeaException. The pool comes from the source function, and the result class is fixed when the
 * object is constructed.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;

/**
 * Base class for functions used by UI
 * Functions does not support lazy object loading and uncaught use of it leads to RuntimeException
 * getCachedResult has to be override to support UI functions 
 *
 * @see torn.omea.framework.functions
 */
public abstract class OmeaUIFunction implements OmeaFunctionModel
{
  protected final OmeaIdFunction source;
  private final Class resultClass;

  public OmeaIdFunction getNestedExpression()
  {
    return source;
  }

  public OmeaUIFunction(OmeaIdFunction exp,Class resultClass)
  {
    source = exp;
    this.resultClass = resultClass;
    // The assertion runs only with assertions enabled; it requires the source's result class to be
    // OmeaObjectId or a supertype of it, e.g. Object passes.
    assert exp.getResultClass().isAssignableFrom(OmeaObjectId.class);
  }

  public abstract Object getCachedResult(OmeaContext context,OmeaObjectId idValue,AccessionTracer tracer) throws OmeaObjectUnavailableException;
  public boolean canBeUpdated()
  {
    // Always false, which matches updateResult always throwing.
    return false;
  }

  public Class getResultClass()
  {
    return resultClass;
  }

  public Object getResult(OmeaContext context,OmeaObjectId idValue) throws OmeaException
  {
    // These overloads throw an unchecked exception, so a caller using an untraced or uncached path
    // fails even though the signatures declare checked exceptions.
    throw new RuntimeException("This is UI function: "+getClass().getName());
  }

  public Object getResult(OmeaContext context,OmeaObjectId idValue,AccessionTracer tracer) throws OmeaException
  {
    throw new RuntimeException("This is UI function: "+getClass().getName());
  }

  public Object getCachedResult(OmeaContext context,OmeaObjectId idValue) throws OmeaObjectUnavailableException
  {
    throw new RuntimeException("This is UI function: "+getClass().getName());
  }

  public void updateResult(OmeaContext context,OmeaObjectId idValue,Object value) throws OmeaException
  {
    // Unlike the read paths, update fails with the checked OmeaException that callers must already
    // handle.
    throw new OmeaException("Following operation is not supported");
  }

  public OmeaPool getPool()
  {
    return source.getPool();
  }

  public String toString()
  {
    // For example, a subclass named pkg.Sum over a source that prints as ref yields
    // "pkg.Sum(ref)".
    return getClass().getName() + '(' + source + ')';
  }
}

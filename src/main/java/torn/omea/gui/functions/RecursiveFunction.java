/*
 * Follows a chain of objects and folds one value from each link into a single result. The start is
 * the id the source function yields. From each permanent object, valueGetter reads a value and
 * recursiveReference gives the next id, until that id is null. Subclasses give the fold through
 * three hooks, called in order: create once, aggregate per link, free once.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;

public abstract class RecursiveFunction extends OmeaUIFunction
{
  private final OmeaIdFunction recursiveReference;
  private final OmeaFunctionModel valueGetter;

  public RecursiveFunction(OmeaIdFunction source,OmeaIdFunction recursiveReference,OmeaFunctionModel valueGetter)
  {
    // The declared result class is valueGetter's, even though freeAgregator returns the final
    // value.
    super(source,valueGetter.getResultClass());
    this.recursiveReference = recursiveReference;
    this.valueGetter = valueGetter;
  }

  public Object getCachedResult(OmeaContext context,OmeaObjectId id,AccessionTracer tracer) throws OmeaObjectUnavailableException
  {
    // The parameter id is replaced by the chain's start; a null start skips the loop and returns
    // freeAgregator applied to a fresh aggregator.
    id=(OmeaObjectId) source.getCachedResult(context,id,tracer);

    Object aggregator = createAgregator();

    while(id!=null)
    {
      final OmeaObject omeaObject = context.getCached(id,true);
      // One non-permanent link makes the whole result null, and the partial aggregator is dropped
      // without freeAgregator being called.
      if (omeaObject.isPermanent())
      {
        // Each visited id is reported to the tracer, so the caller's tracing knows every object
        // the result depends on.
        tracer.objectAccessed(id);
        // Example: start A, A refers to B, and B refers to null gives
        // free(agregate(agregate(create(), v(A)), v(B))).
        aggregator = agregateObject(aggregator,valueGetter.getCachedResult(context,id,tracer));

        id = (OmeaObjectId) recursiveReference.getCachedResult(context,id,tracer);
      }
      else
      {
        return null;
      }
    }

    return freeAgregator(aggregator);
  }

  /**
   * The aggregator is a fresh object for each getCachedResult call.
   */
  protected abstract Object createAgregator();

  /**
   * Gets the current aggregator and one link's value, and returns the aggregator to use for the
   * next link.
   */
  protected abstract Object agregateObject(Object aggregator,Object agregable);

  protected abstract Object freeAgregator(Object aggregator);
}

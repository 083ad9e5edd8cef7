/*
 * Adapts Omea pool functions so UI components can use them as object function models keyed by
 * OmeaObjectId. One converter owns a single OmeaFunctionSupport over the held objects and a single
 * transfer support linked to it, and every model it returns shares both. A model's getResult asks
 * the function for its cached value, passing the tracer for the queried object. If a needed object
 * is not loaded, the model requests a fetch and throws TemporaryUnavailableException so the caller
 * can retry. Change and transfer listeners registered on any returned model go to this shared
 * support.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.TemporaryUnavailableException;

/**
 *  Adapter rendering function from Omea pool into object function which makes possible its use in UI components
 */
public class OmeaToObjectFunctionConverter
{
  private final OmeaContext context;
  private final OmeaFunctionSupport traceSupport;
  private final ObjectTransferSupport transferSupport;

  public OmeaToObjectFunctionConverter(OmeaObjectSetModel holdObjects, OmeaContext context)
  {
    this.context = context;
    // The support tracks the held object set and does fetching and tracing for every model made by
    // this converter.
    this.traceSupport = new OmeaFunctionSupport(holdObjects, context);
    this.transferSupport = new ObjectTransferSupport();
    // The transfer support follows the trace support, so fetch progress started by any model is
    // reported through transferSupport.
    transferSupport.useAnotherTransfers(traceSupport);
  }

  public ObjectFunctionModel<OmeaObjectId, Object> key()
  {
    // The held set's space must be an OmeaPoolSpace; any other space makes this cast, and the same
    // cast in attribute and reference, throw ClassCastException.
    return convert(OmeaFunctions.key(((OmeaPoolSpace) traceSupport.getObjects().getSpace()).getPool()));
  }

  public ObjectFunctionModel<OmeaObjectId,Object> attribute(String attribute)
  {
    return convert(OmeaFunctions.attribute(((OmeaPoolSpace) traceSupport.getObjects().getSpace()).getPool(),attribute));
  }

  public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> reference(String reference)
  {
    // The return type can only compile if OmeaFunctions.reference has the OmeaIdFunction static
    // type, which selects the id overload of convert below.
    return convert(OmeaFunctions.reference(((OmeaPoolSpace) traceSupport.getObjects().getSpace()).getPool(),reference));
  }

  public ObjectFunctionModel<OmeaObjectId,Object> convert(final OmeaFunctionModel function)
  {
    return new ObjectFunctionModel<OmeaObjectId,Object>()
    {
      public ObjectSpace getParameterSpace()
      {
        return traceSupport.getSpace();
      }

      public ObjectSpace getResultSpace()
      {
        // A new space is built on each call from the function's declared result class.
        return Spaces.javaClass(function.getResultClass());
      }

      public boolean isEditable()
      {
        return false;
      }

      public Object getResult(OmeaObjectId object) throws TemporaryUnavailableException
      {
        try
        {
          // The tracer belongs to the queried object, so objects read while computing its value
          // are recorded against it.
          return function.getCachedResult(context,object,traceSupport.getTracer(object));
        }
        catch (OmeaObjectUnavailableException e)
        {
          // Both ids are passed because the missing object, e.getObjectId(), can differ from the
          // queried one when the function follows references.
          traceSupport.fetchObject(object,e.getObjectId());
          // The new exception carries no cause; callers only learn the value is not ready yet.
          throw new TemporaryUnavailableException();
        }
      }

      // Writes are ignored without error, whereas ToStringFunction and FormatFunction throw on
      // update.
      public void updateResult(OmeaObjectId object,Object value)
      {
        //  Objects are treated as read-only
      }

			public ObjectTransferState getObjectTransferState()
			{
				// All models from this converter return this same shared transfer state.
				return transferSupport.getObjectTransferState();
			}

			public void addObjectTransferListener(ObjectTransferListener l)
			{
				transferSupport.addObjectTransferListener(l);
			}

			public void removeObjectTransferListener(ObjectTransferListener l)
			{
				transferSupport.removeObjectTransferListener(l);
			}

			public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
			{
				traceSupport.addObjectChangesListener(l);
			}

			public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
			{
				traceSupport.removeObjectChangesListener(l);
			}
    };
  }

  public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> convert(final OmeaIdFunction function)
  {
    return new ObjectFunctionModel<OmeaObjectId,OmeaObjectId>()
    {
      public ObjectSpace getParameterSpace()
      {
        return traceSupport.getSpace();
      }

      public ObjectSpace getResultSpace()
      {
        // The result space is the pool that holds the referenced objects, so results can be fed to
        // models made for that pool.
        return Spaces.omeaPool(function.getResultPool());
      }

      public boolean isEditable()
      {
        return false;
      }

      public OmeaObjectId getResult(OmeaObjectId object) throws TemporaryUnavailableException
      {
        try
        {
          // The cast to OmeaObjectId relies on an id function returning ids or null.
          return (OmeaObjectId) function.getCachedResult(context,object,traceSupport.getTracer(object));
        }
        catch (OmeaObjectUnavailableException e)
        {
          traceSupport.fetchObject(object, e.getObjectId());
          throw new TemporaryUnavailableException();          
        }
      }

      public void updateResult(OmeaObjectId object, Object value)
      {
        //  Objects are treated as read-only
      }

      public ObjectTransferState getObjectTransferState()
      {
        return transferSupport.getObjectTransferState();
      }

      public void addObjectTransferListener(ObjectTransferListener l)
      {
        transferSupport.addObjectTransferListener(l);
      }

      public void removeObjectTransferListener(ObjectTransferListener l)
      {
        transferSupport.removeObjectTransferListener(l);
      }

      public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
      {
        traceSupport.addObjectChangesListener(l);
      }

      public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
      {
        traceSupport.removeObjectChangesListener(l);
      }
    };
  }

}

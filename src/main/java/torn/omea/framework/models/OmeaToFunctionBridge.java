/*
 * Adapts an omea function model to the GUI's per-object function model. Parameters are object ids
 * from the function's pool, and each result is the function's cached result, worked out in the
 * given context. A tracing support built from the object set and context supplies a tracer for
 * each object and holds the change listeners. When an evaluation runs into an unavailable object,
 * the bridge asks the support to fetch that object and reports the result as temporarily
 * unavailable, so the caller can ask again later.
 */
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.TemporaryUnavailableException;

public class OmeaToFunctionBridge<V> extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId,V>
{
    private final OmeaContext context;
    private final OmeaFunctionModel exp;
    private final boolean editable;
    private final OmeaFunctionSupport tracingSupport;

    public OmeaToFunctionBridge( ObjectSetModel<OmeaObjectId> objects,
            OmeaContext context, OmeaFunctionModel exp )
    {
        this( objects, context, exp, false );
    }

    public OmeaToFunctionBridge( ObjectSetModel<OmeaObjectId> objects,
            OmeaContext context, OmeaFunctionModel exp, boolean editable )
    {
        this.exp = exp;
        this.editable = editable;
        this.context = context;
        tracingSupport = new OmeaFunctionSupport( objects, context );
        useAnotherTransfers( tracingSupport );
    }

    public ObjectSpace getParameterSpace()
    {
        return Spaces.omeaPool( exp.getPool() );
    }

    public ObjectSpace getResultSpace()
    {
        // Id functions produce object ids, so their results live in an omea pool; any other
        // function's results are described by their Java class.
        return exp instanceof OmeaIdFunction ? Spaces.omeaPool( ( (OmeaIdFunction) exp ).getResultPool() )
                : Spaces.javaClass( exp.getResultClass() );
    }

    public V getResult( OmeaObjectId object ) throws TemporaryUnavailableException
    {
        try
        {
            // Unchecked cast: V is not checked here, so a V that does not match the function's
            // result type fails only where the caller uses the value.
            return (V) exp.getCachedResult( context, object, tracingSupport.getTracer( object ) );
        }
        catch ( OmeaObjectUnavailableException e )
        {
            // The fetch is keyed by both the requested object and the id of the object that was
            // actually missing, which may be a different one.
            tracingSupport.fetchObject( object, e.getObjectId() );
            throw new TemporaryUnavailableException();
        }
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void updateResult( OmeaObjectId object, Object value )
    {
    }

    public void addObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
    {
        tracingSupport.addObjectChangesListener( l );
    }

    public void removeObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
    {
        tracingSupport.removeObjectChangesListener( l );
    }
}

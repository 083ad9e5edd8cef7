/*
 * Tracks, for each shown object id, which other objects were read while its content was computed,
 * and turns context events into change events for the affected ids. Content models obtain a
 * Handler through getTracer and pass it to Omea functions as the AccessionTracer; commits and
 * edits then look through the recorded handlers and fire a change for each id whose own object or
 * any accessed object changed. The constructor registers this object with the object set, the
 * context and, if editable, the editable context. Context callbacks are moved to the Swing event
 * thread with invokeLater before the handler map and listeners are touched.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;

public class OmeaFunctionSupport extends ObjectTransferSupport 
  implements
    ObjectChangesModel<OmeaObjectId>,
    ObjectSetListener<OmeaObjectId>,
    ContextListener,
    EditableContextListener
{
  public OmeaFunctionSupport(ObjectSetModel<OmeaObjectId> objects, OmeaContext context) {
    this.context = context;
    this.objects = objects;
    objects.addObjectSetListener(this);
    context.addContextListener(this);
    if (context instanceof EditableContext) {
      ((EditableContext) context).addEditableContextListener(this);
    }
  }
  
  private final OmeaContext context;
  private final ObjectChangesSupport<OmeaObjectId> changesSupport 
    = new ObjectChangesSupport<OmeaObjectId>();
  
  public ObjectSetModel<OmeaObjectId> getObjects() {
    return this.objects;
  }
  
  public ObjectSpace getSpace() {
    return this.objects.getSpace();
  }

  private final ObjectSetModel<OmeaObjectId> objects;


  public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing) {
    // The transfer is marked started before the request, and each callback is posted to the Swing
    // thread before it reports completion or failure.
    super.transferStarted();
    this.context.getLater(missing, new QueryMonitor() {
      // The fetched object is not used directly; only the completion matters, as it makes the
      // source be read again.
      public void performObject(OmeaObject object) {
      }

      public void queryError(OmeaException ex) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // An object that does not exist ends the transfer normally and fires no change for
            // source; any other error marks the transfer failed, reports the error, and refreshes
            // source.
            if (OmeaErrors.firstOmeaCause(ex) 
               instanceof OmeaObjectDoesNotExistException)
            {
              transferCompleted();
            } else {
              ex.printStackTrace();
              transferFailed();
              transferError(ex);
              fireObjectChanged(source);
            }
          }
        });
      }

      public void queryCompleted() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            transferCompleted();
            fireObjectChanged(source);
          }
        });
      }
    });
  }  

  public AccessionTracer getTracer(OmeaObjectId id) {
    Handler h = idToHandler.get(id);
    // An existing handler is reused; a new one enters idToHandler only when it first records
    // access to another object, so ids that read nothing else take no map entry.
    return  (h != null) ? h : new Handler(id);
  }
  
  private final HashMap<OmeaObjectId, Handler> idToHandler
    = new HashMap<OmeaObjectId, Handler>();
  
  private class Handler implements AccessionTracer {

    public Handler(OmeaObjectId id) {
      this.id = id;
    }

    private ArrayList<OmeaObjectId> accessedObjects = null;
    
    private final OmeaObjectId id;

    public OmeaObjectId getId() {
      return this.id;
    }
    
    public void objectAccessed(OmeaObjectId objectToListen) {
      // Reading the object itself is not recorded, because a change to id is checked directly in
      // updateIfAnyAccessedChanged.
      if (this.id.equals(objectToListen)) return;
      if (this.accessedObjects == null) {
        this.accessedObjects = new ArrayList<OmeaObjectId>(2);
      }
      // The put is repeated on every access but keeps the same key and handler, so it is harmless
      // after the first one.
      idToHandler.put(id, this);
      this.accessedObjects.add(objectToListen);
    }


    /**
     * Removal goes through the caller's iterator because this runs while idToHandler's values are
     * being iterated; calling the outer fireObjectChanged here would modify the map under that
     * iteration.
     */
    public void updateIfAnyAccessedChanged(
      Collection<OmeaObjectId> changedIds, 
      Iterator<Handler> useIteratorIfRemove)
    {
      if (changedIds.contains(id)) {
        useIteratorIfRemove.remove();
        changesSupport.fireObjectChanged(id);
        return;
      }
      
      if (this.accessedObjects == null) return;
              
      // The first match is enough: for a handler of A that accessed B and C, a change to C matches
      // at i = 1, removes A's handler and fires one change for A.
      for (int i = 0, s = accessedObjects.size(); i < s; i++) {
        if (changedIds.contains(accessedObjects.get(i))) {
          useIteratorIfRemove.remove();
          changesSupport.fireObjectChanged(id);
          return;
        }
      }
    }

  }
  
  public void fireObjectChanged(OmeaObjectId id) {
    // Dropping the handler makes the next read of id start a fresh tracer, since the recorded
    // accesses may now differ.
    idToHandler.remove(id);
    this.changesSupport.fireObjectChanged(id);
  }
  
  public void fireAllObjectsChanged() {
    this.idToHandler.clear();
    this.changesSupport.fireAllObjectsChanged();
  }
  
  private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids) {
    // Ids in the held set are refreshed directly first; the handler loop then starts afterwards,
    // so the removals made here cannot disturb its iterator.
    for (Iterator idIterator = ids.iterator(); idIterator.hasNext(); ) {
      OmeaObjectId id = (OmeaObjectId) idIterator.next();
      if (objects.contains(id)) {
        fireObjectChanged(id);
      }
    }
    // Handlers are checked even for ids that are not themselves held, so objects that only depend
    // on a changed object are refreshed too.
    for (Iterator<Handler> handlerIterator = idToHandler.values().iterator();
         handlerIterator.hasNext();)
    {
      handlerIterator.next().updateIfAnyAccessedChanged(ids, handlerIterator);
    }
  } 

  public void contentChanged() {
    // A new set content invalidates all tracing without firing changes.
    this.idToHandler.clear();
  }

  public void objectInserted(OmeaObjectId object) {
  }

  public void objectRemoved(OmeaObjectId object) {
    // A removed object no longer needs its accessed objects watched.
    this.idToHandler.remove(object);
  }
  
  public void transactionCommited(final TransactionNotice notice) {
    SwingUtilities.invokeLater(
      new Runnable() {
        public void run() {
          // Changed objects are processed before deleted ones; both use the same lookup over held
          // ids and recorded accesses.
          updateObjectsBecauseOfAccessed(notice.getChangedObjects());
          updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
        }
      }
    );
  }

  public void contextOpened() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // After the context opens every value may differ, so all tracing is dropped and all
        // objects are reported changed.
        fireAllObjectsChanged();
      }
    });
  }

  public void contextClosed() {
  }

  public void changesCanceled(EditableContext context) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Cancelled edits can revert any object, so everything is refreshed rather than only the
        // ids that were edited.
        fireAllObjectsChanged();
      }
    });
  }

  public void changesCommited(EditableContext context) {
  }

  public void errorOccured(EditableContext context, OmeaException ex) {
  }

  public void objectChanged(EditableContext context, final OmeaObjectId id) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // A single edited object goes through the same path as a commit, wrapped in a one-element
        // set.
        updateObjectsBecauseOfAccessed(Collections.singleton(id));
      }
    });
  }

  public void stateChanged(EditableContext context) {
  }

  public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    this.changesSupport.addObjectChangesListener(l);
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
    this.changesSupport.removeObjectChangesListener(l);
  }
  

}

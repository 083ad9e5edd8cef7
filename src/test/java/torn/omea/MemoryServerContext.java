/*
 * Keeps objects in an insertion-ordered map and answers a query by testing each stored object of
 * its pool with the query's fits. Objects are signed by their pool's factory before they are
 * stored. Each asynchronous read runs select on its own new thread. A transaction collects updated
 * objects and changes the store only on commit, where it removes transitory objects, stores
 * permanent ones and reports each id as created, changed or deleted.
 */
package torn.omea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * The caller's part: a server context keeping its objects in memory.
 */
public class MemoryServerContext extends ServerContext {

  /**
   * Insertion order makes selects return objects in the order they were put; each access locks the
   * map because background reads run on other threads.
   */
  private final LinkedHashMap<OmeaObjectId, OmeaObject> store = new LinkedHashMap<>();
  /**
   * Counter for transaction ids, guarded by the monitor of this context.
   */
  private int transactions = 0;

  public MemoryServerContext(ContextMetaData metadata) {
    super(metadata);
  }

  /** Stores a new object; values are slot, value pairs. */
  public OmeaObject put(OmeaObjectId id, Object... values) throws OmeaException {
    OmeaPool pool = id.getPool();
    OmeaObject object = pool.getFactory().createObject(id, true);
    // Values come in pairs, so an odd count fails at values[i + 1]; ("name", "Ann", "group", g)
    // sets one attribute and one reference.
    for (int i = 0; i < values.length; i += 2) {
      String slot = (String) values[i];
      if (pool.isReference(slot)) object.setReference(slot, (OmeaObjectId) values[i + 1]);
      else object.setAttribute(slot, values[i + 1]);
    }
    // Signing comes after all slots are set, since a signed object is read only.
    pool.getFactory().signObject(object);
    synchronized (store) {
      store.put(id, object);
    }
    return object;
  }

  public synchronized int getTransactionCount() {
    return transactions;
  }

  public QueryResult select(Query query) {
    return select(query, 0);
  }

  public QueryResult select(final Query query, final int max) {
    return new QueryResult() {
      private Iterator<OmeaObject> result;

      private Iterator<OmeaObject> result() throws OmeaException {
        // The store is copied on the first hasNext or next, not when select is called, so objects
        // put in between are seen.
        if (result == null) {
          List<OmeaObject> candidates;
          synchronized (store) {
            candidates = new ArrayList<>(store.values());
          }
          List<OmeaObject> fitting = new ArrayList<>();
          for (OmeaObject object : candidates) {
            // With max 2 the scan stops once two objects fit; max 0 never stops early.
            if (max > 0 && fitting.size() == max) break;
            if (object.getPool().equals(query.getPool()) && query.fits(MemoryServerContext.this, object.getId()))
              fitting.add(object);
          }
          result = fitting.iterator();
        }
        return result;
      }

      public boolean hasNext() throws OmeaException {
        return result().hasNext();
      }

      public OmeaObject next() throws OmeaException {
        return result().next();
      }
    };
  }

  /** The caller's asynchronous reads: a background thread per request. */
  public void getLater(OmeaObjectId id, QueryMonitor monitor) {
    selectLater(Queries.is(id), monitor);
  }

  public void selectLater(final Query query, final QueryMonitor monitor) {
    // Each request gets its own thread; the monitor receives every object, then queryCompleted, or
    // queryError for an OmeaException.
    new Thread(() -> {
      try {
        QueryResult result = select(query);
        while (result.hasNext()) monitor.performObject(result.next());
        monitor.queryCompleted();
      } catch (OmeaException e) {
        monitor.queryError(e);
      }
    }).start();
  }

  public IsolatedContext createTransaction() throws OmeaException {
    final Object id;
    synchronized (this) {
      id = "T" + ++transactions;
    }
    return new IsolatedContext() {
      // Keyed by id, so a later update of the same object replaces the earlier one.
      private final HashMap<OmeaObjectId, OmeaObject> pending = new HashMap<>();

      public Object getTransactionId() {
        return id;
      }

      // Reads go to the shared store, so pending updates are not visible before commit.
      public QueryResult select(Query query) {
        return MemoryServerContext.this.select(query);
      }

      public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return MemoryServerContext.this.get(id);
      }

      public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
        return MemoryServerContext.this.get(id, errorIfNone);
      }

      public void updateObjects(java.util.Collection objects) {
        for (Object object : objects) pending.put(((OmeaObject) object).getId(), (OmeaObject) object);
      }

      public OmeaObject buildTransitoryObject(Query init) {
        // Only an identity query is accepted; the object is built as not existing and reaches the
        // store only through updateObjects and commit.
        OmeaObjectId id = ((ObjectIdentity) init).getId();
        OmeaObject object = id.getPool().getFactory().createObject(id, false);
        id.getPool().getFactory().signObject(object);
        return object;
      }

      public TransactionNoticeDeliverConfirmation commitAndClose() {
        HashSet<OmeaObjectId> created = new HashSet<>(), changed = new HashSet<>(), deleted = new HashSet<>();
        for (Object o : ObjectsForUpdateSorter.getSortedObjectsToUpdate(pending.values())) {
          OmeaObject object = (OmeaObject) o;
          synchronized (store) {
            // A transitory object is removed and listed as deleted; a permanent one is signed,
            // stored, and listed as changed if it was permanent before, else as created.
            if (!object.isPermanent()) {
              store.remove(object.getId());
              deleted.add(object.getId());
            } else {
              object.getPool().getFactory().signObject(object);
              store.put(object.getId(), object);
              (object.wasPermanent() ? changed : created).add(object.getId());
            }
          }
        }
        // Cleared, so a second commit stores nothing.
        pending.clear();
        return createTransactionNoticeDeliverConfirmation(getNextTransactionSequence(), created, changed, deleted);
      }

      public void rollbackAndClose() {
        // Nothing has reached the store yet, so dropping pending undoes the transaction.
        pending.clear();
      }
    };
  }
}

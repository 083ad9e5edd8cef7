/*
 * Builds a schema of towns and the people who live in them, serves an in-memory server context on
 * a free local port, and connects a client that logs in. The client creates two towns and four
 * people, commits them in one step, then runs two queries and prints the people they find.
 * MemoryContext keeps committed objects in one map that every transaction shares. Each transaction
 * collects its edited objects in its own map and writes them into the shared map only in
 * commitAndClose. On the client, the service client sits under an object cache and a transaction
 * context. The run ends by shutting down the client and then the server.
 */
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.meta.StandardContextMetaData;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.DefaultUser;
import torn.omea.net.GenericClient;

/** Omea end to end as a caller uses it: a schema, a server context served over a socket, a client that edits and queries. */
public class OmeaExample {

  /** The schema: towns, and the people who live in them. */
  static class Census extends StandardContextMetaData {
    /**
     * The constructor is private, so this is the only instance, and both the server context and
     * the client use it.
     */
    static final Census SCHEMA = new Census();
    // transient: a deserialized schema resolves to this instance (readResolve)
    final transient SimplePool town = createSimplePool("Town", String.class);
    /**
     * People are keyed by Integer ids, which main builds as 1 to 4.
     */
    final transient SimplePool person = createSimplePool("Person", Integer.class);

    private Census() {
      super("census");
      town.addAttribute("name", String.class);
      person.addAttribute("name", String.class);
      // Each person points at a town id; the Krakow query in main follows this reference.
      person.addReference("town", town);
    }
  }

  /** The server side store: objects in memory; a transaction keeps its edits until commit. */
  static class MemoryContext extends ServerContext {
    /**
     * Committed objects by id; every access locks on the map. Insertion order means select returns
     * objects in the order they were first stored.
     */
    final Map<OmeaObjectId, OmeaObject> objects = new LinkedHashMap<>();
    /**
     * Counter for transaction ids; it is only changed inside the synchronized createTransaction.
     */
    int transactions = 0;

    MemoryContext() {
      super(Census.SCHEMA);
    }

    /**
     * The max argument is ignored, so every fitting object is returned.
     */
    public QueryResult select(Query query, int max) {
      return select(query);
    }

    public QueryResult select(Query query) {
      List<OmeaObject> fitting = new ArrayList<>();
      try {
        List<OmeaObject> all;
        // Copies the values under the lock. Queries are then evaluated without holding it, and a
        // concurrent commit cannot disturb the loop.
        synchronized (objects) {
          all = new ArrayList<>(objects.values());
        }
        // The pool check comes first, so fits is only asked about objects of the query's own pool.
        for (OmeaObject o : all) if (o.getPool().equals(query.getPool()) && query.fits(this, o.getId())) fitting.add(o);
      } catch (OmeaException e) {
        // select declares no checked exception, so an OmeaException from fits is wrapped in an
        // unchecked one.
        throw new IllegalStateException(e);
      }
      // The result walks a snapshot list, so commits made after this call do not show in it.
      final Iterator<OmeaObject> i = fitting.iterator();
      return new QueryResult() {
        public boolean hasNext() { return i.hasNext(); }
        public OmeaObject next() { return i.next(); }
      };
    }

    public synchronized IsolatedContext createTransaction() {
      // Pre-increment: the first transaction gets "T1" and the second "T2".
      final String id = "T" + ++transactions;
      return new IsolatedContext() {
        // Edits of this transaction only. A later update of the same id replaces the earlier
        // entry.
        final Map<OmeaObjectId, OmeaObject> edited = new LinkedHashMap<>();

        public Object getTransactionId() { return id; }
        // Reads go straight to the committed store, so this transaction's own uncommitted edits
        // are not visible through them.
        public QueryResult select(Query query) { return MemoryContext.this.select(query); }
        public OmeaObject get(OmeaObjectId id) throws OmeaException { return MemoryContext.this.get(id); }
        public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException { return MemoryContext.this.get(id, errorIfNone); }

        public void updateObjects(Collection changes) {
          // Every element must be an OmeaObject, or the cast throws ClassCastException.
          for (Object o : changes) edited.put(((OmeaObject) o).getId(), (OmeaObject) o);
        }

        public OmeaObject buildTransitoryObject(Query init) {
          // init must be an ObjectIdentity, such as one from Queries.is, or the cast fails.
          OmeaObjectId id = ((ObjectIdentity) init).getId();
          // The object is created with exists set to false and signed before it is returned.
          OmeaObject object = id.getPool().getFactory().createObject(id, false);
          id.getPool().getFactory().signObject(object);
          return object;
        }

        public TransactionNoticeDeliverConfirmation commitAndClose() {
          HashSet<OmeaObjectId> created = new HashSet<>(), changed = new HashSet<>(), deleted = new HashSet<>();
          synchronized (objects) {
            // Applies edits in the order ObjectsForUpdateSorter returns. The objects lock is held
            // throughout, so readers see either none or all of the commit.
            for (Object o : ObjectsForUpdateSorter.getSortedObjectsToUpdate(edited.values())) {
              OmeaObject object = (OmeaObject) o;
              // An object that is no longer permanent is removed and reported as deleted. A
              // permanent one is signed, stored, and reported as changed if wasPermanent is true,
              // otherwise as created.
              if (!object.isPermanent()) {
                objects.remove(object.getId());
                deleted.add(object.getId());
              } else {
                object.getPool().getFactory().signObject(object);
                objects.put(object.getId(), object);
                (object.wasPermanent() ? changed : created).add(object.getId());
              }
            }
          }
          // The notice is built from the three id sets. The edited map is not cleared here.
          return createExternalTransactionNotice(created, changed, deleted);
        }

        public void rollbackAndClose() {
          // Drops the collected edits; the shared store was never touched, so nothing else needs
          // undoing.
          edited.clear();
        }
      };
    }
  }

  public static void main(String[] args) throws Exception {
    Census census = Census.SCHEMA;
    int port;
    // Port 0 lets the system pick a free port. The probe socket is closed at once so the server
    // can bind that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // the server: a login is any name but "guest"
    DefaultServer server = new DefaultServer(port, call -> {
      // The first thing the client says is its login string.
      String login = (String) call.listenTo();
      // Only "guest" is refused; any other login becomes a DefaultUser.
      if (login.equals("guest")) throw new OmeaException("no guests");
      return new DefaultUser(login);
    });
    // The path "/census" must match the one the client's OmeaServiceClient uses below.
    server.setServiceProvider("/census", new OmeaServiceAgent(new MemoryContext(), server, "/census"));

    // the client, under a cache and a transaction context
    DefaultClient client = new DefaultClient("127.0.0.1", port, 2, new GenericClient.Delegate() {
      public void subscriptionStarted() {}
      public void subscriptionFailed(OmeaException e) {}
      public void authorization(Call call) throws OmeaException {
        // Sends "clerk", which the server's check accepts.
        call.say("clerk");
      }
    }, new DefaultTimeouts());
    // Layers, from outside in: transactions, then the cache, then the network client for
    // "/census".
    TransactionContext context = new TransactionContext(new ObjectCacheContext(new OmeaServiceClient(client, "/census", census)));

    // Pairs of town key and town name; the keys become ids of the town pool.
    String[][] towns = {{"KRK", "Krakow"}, {"GDN", "Gdansk"}};
    for (String[] town : towns) {
      OmeaObject object = context.newTransitoryObject(Queries.is(census.town.getObjectId(town[0])));
      object.setAttribute("name", town[1]);
      object.makePermanent();
    }
    String[][] people = {{"Stanislaw", "KRK"}, {"Wislawa", "KRK"}, {"Gunter", "GDN"}, {"Sophie", "GDN"}};
    for (int i = 0; i < people.length; i++) {
      // Person ids are i + 1, so Stanislaw is 1 and Sophie is 4.
      OmeaObject person = context.newTransitoryObject(Queries.is(census.person.getObjectId(i + 1)));
      person.setAttribute("name", people[i][0]);
      // The reference stores the town's id, not the town object.
      person.setReference("town", census.town.getObjectId(people[i][1]));
      person.makePermanent();
    }
    // One commit carries all six new objects.
    context.commit();

    // Keeps people whose town's name equals "Krakow". Stanislaw and Wislawa point at KRK, whose
    // name is Krakow, so they fit.
    print("living in Krakow", context.select(new IsEqual(
        OmeaFunctions.attribute("name", OmeaFunctions.reference(census.person, "town")), OmeaFunctions.fixed("Krakow"))));
    // The pattern "S%" fits the names starting with S: Stanislaw and Sophie.
    print("named S...", context.select(new IsLike(OmeaFunctions.attribute(census.person, "name"), "S%", true)));

    // The client is shut down before the server it is connected to.
    client.shutdown();
    server.shutdown();
  }

  /**
   * Drains the result. getReference("town") prints the town id, and both queries return people, so
   * that slot exists.
   */
  static void print(String title, QueryResult result) throws OmeaException {
    System.out.println(title + ":");
    while (result.hasNext()) {
      OmeaObject person = result.next();
      System.out.println("  " + person.getId() + " " + person.getAttribute("name") + ", town " + person.getReference("town"));
    }
  }
}

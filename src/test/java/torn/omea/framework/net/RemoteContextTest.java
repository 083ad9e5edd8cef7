/*
 * Runs an Omea network client and server in one process against an in-memory context holding three
 * people. Each test starts the server in serve, which fills the context and registers an
 * OmeaServiceAgent under "/omea"; clients connect through the same NetFixture, which close shuts
 * down after the test. A Side stacks a remote client under a cache and a transaction context and
 * queues every listener event, so tests can wait for notices and open or close events sent by the
 * server. A proxy around the context records which transactions the server rolls back.
 */
package torn.omea.framework.net;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.functions.OmeaFunctions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.TestSchema;
import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.NetFixture;

@Timeout(60)
class RemoteContextTest {
  private static final TestSchema S = TestSchema.SCHEMA;
  private final NetFixture net = new NetFixture();
  /**
   * Transaction ids, added each time rollbackAndClose is called on a server transaction; tests
   * read it with a timed poll, so a missing rollback fails instead of hanging.
   */
  private final BlockingQueue<Object> rolledBack = new LinkedBlockingQueue<>();
  private final MemoryServerContext context = new MemoryServerContext(S) { // tells which transactions roll back
    public IsolatedContext createTransaction() throws OmeaException {
      IsolatedContext t = super.createTransaction();
      // Every call on the proxy goes through to the real transaction t; rollbackAndClose is only
      // noticed first, so the id is queued before the rollback itself runs.
      return (IsolatedContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IsolatedContext.class}, (p, m, a) -> {
        if (m.getName().equals("rollbackAndClose")) rolledBack.add(t.getTransactionId());
        return m.invoke(t, a);
      });
    }
  };

  /** One client as the framework joins it: remote, ConnectableContext, ObjectCacheContext, TransactionContext. */
  private class Side implements ContextListener {
    final ConnectableContext connectable = new ConnectableContext(S);
    final ObjectCacheContext cache;
    final TransactionContext tc;
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Connects first, then builds the cache and transaction layers and waits for the transaction
     * context to report open; the listener is added after that wait, so events raised before it
     * ends are not queued.
     */
    Side(String login) throws Exception {
      connectable.connect(new OmeaServiceClient(net.client(login, 4), "/omea", S));
      tc = new TransactionContext(cache = new ObjectCacheContext(connectable));
      NetFixture.await(tc::isOpen);
      tc.addContextListener(this);
    }

    public void transactionCommited(TransactionNotice notice) {
      events.add(notice);
    }
    public void contextOpened() {
      events.add("opened");
    }
    public void contextClosed() {
      events.add("closed");
    }

    /** The events up to the first one that passes. */
    List<Object> until(Predicate<Object> last) throws InterruptedException {
      // Waits up to five seconds for each event; requireNonNull turns a timeout into a failure
      // whose message lists the events seen so far. Events before the matching one are returned
      // too, e.g. a notice followed by "closed".
      List<Object> seen = new ArrayList<>();
      do seen.add(Objects.requireNonNull(events.poll(5, TimeUnit.SECONDS), "no event " + seen));
      while (!last.test(seen.get(seen.size() - 1)));
      return seen;
    }
  }

  private static OmeaObjectId person(int key) {
    return S.person.getObjectId(key);
  }

  /**
   * Drains the result in the order it gives, collecting each object's name attribute.
   */
  private static List<Object> names(QueryResult result) throws OmeaException {
    List<Object> names = new ArrayList<>();
    while (result.hasNext()) names.add(result.next().getAttribute("name"));
    return names;
  }

  @BeforeEach
  void serve() throws Exception {
    context.put(person(1), "name", "Ann");
    // Person 2 alone has an age, and it equals its key, which the age = key query in the first
    // test relies on.
    context.put(person(2), "name", "Bob", "age", 2);
    context.put(person(3), "name", "Cid");
    DefaultServer server = net.server();
    server.setServiceProvider("/omea", new OmeaServiceAgent(context, server, "/omea"));
  }

  @AfterEach
  void close() {
    net.close();
  }

  @Test
  void clientContextReadsTheServersObjects() throws Exception {
    Side ann = new Side("ann");
    TransactionContext client = ann.tc;
    assertEquals("Ann", ann.connectable.get(person(1)).getAttribute("name"));
    // With false, a missing object gives null instead of an exception.
    assertNull(client.get(person(9), false));
    assertEquals("Bob", client.get(person(2)).getAttribute("name"));

    BlockingQueue<Object> later = new LinkedBlockingQueue<>();
    QueryMonitor monitor = new QueryMonitor() {
      public void performObject(OmeaObject object) {
        later.add(object.getAttribute("name"));
      }
      public void queryCompleted() {
        later.add("done");
      }
      public void queryError(OmeaException error) {
        later.add(error);
      }
    };
    // Both asynchronous requests share one monitor: three names plus one completion per request,
    // five events in all. Their order across the two requests is not fixed, so the test sorts
    // them, and capitals sort before "done".
    client.getLater(person(3), monitor);
    client.selectLater(Queries.oneOf(Arrays.asList(person(1), person(2))), monitor);
    List<Object> got = new ArrayList<>();
    for (int i = 0; i < 5; i++) got.add(later.poll(5, TimeUnit.SECONDS));
    assertEquals(Arrays.asList("Ann", "Bob", "Cid", "done", "done"), got.stream().sorted().toList());

    assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(client.select(new FixedQuery(S.person, true))));
    // The second argument caps the result, so only two of the three people come back.
    assertEquals(Arrays.asList("Ann", "Bob"), names(client.select(new FixedQuery(S.person, true), 2)));

    IsolatedContext remote = ann.connectable.createTransaction();
    // Only Bob has an age, and it equals his key 2, so this attribute-to-key comparison, evaluated
    // inside a remote transaction, yields just Bob.
    assertEquals(Arrays.asList("Bob"), names(remote.select(new IsEqual(attribute(S.person, "age"), key(S.person)))));
    remote.rollbackAndClose();
  }

  @Test
  void aTransactionsCallAnswersPlainRequestsAndRollsBackWhenBrokenOff() throws Exception {
    // Speaks the protocol by hand: the server answers CREATE_TRANSACTION with the new
    // transaction's id and then answers an open check on the same call.
    Call call = net.client("ann", 1).newCall("/omea");
    call.say(OmeaCommunicationFlags.CREATE_TRANSACTION);
    Object id = call.listenTo();
    call.say(OmeaCommunicationFlags.IS_CONTEXT_OPEN);
    assertEquals(true, call.listenTo());
    // An unknown request breaks the call off; the server must then roll back the transaction it
    // opened, whose id the proxy queues.
    call.say(new Object[] {"NO SUCH REQUEST", null});
    assertEquals(id, rolledBack.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void remoteTransactionsAndContextStateReachEveryClient() throws Exception {
    Side ann = new Side("ann"), bob = new Side("bob");
    // Loads person 2 into Bob's cache so the test can see Ann's commit evict it.
    bob.cache.get(person(2));
    assertNotNull(bob.cache.getCached(person(2)));

    TransactionContext tc = ann.tc;
    OmeaObject created = tc.newTransitoryObject(Queries.is(person(4)));
    created.setAttribute("name", "Dan");
    created.makePermanent();
    tc.getEditable(person(2)).setAttribute("name", "Bobby");
    tc.getEditable(person(3)).makeTransitory();
    tc.commit();

    assertEquals("Dan", context.get(person(4)).getAttribute("name"));
    assertEquals("Bobby", context.get(person(2)).getAttribute("name"));
    assertNull(context.get(person(3), false));
    // Bob learns of Ann's commit only through a notice listing the created, changed and deleted
    // ids; it drops person 2 from his cache, and a fresh read gets the new name.
    List<Object> toBob = bob.until(e -> e instanceof TransactionNotice);
    TransactionNotice notice = (TransactionNotice) toBob.get(toBob.size() - 1);
    assertEquals(Arrays.asList(person(4)), new ArrayList<>(notice.getCreatedObjects()));
    assertEquals(Arrays.asList(person(2)), new ArrayList<>(notice.getChangedObjects()));
    assertEquals(Arrays.asList(person(3)), new ArrayList<>(notice.getDeletedObjects()));
    assertNull(bob.cache.getCached(person(2)));
    assertEquals("Bobby", bob.tc.get(person(2)).getAttribute("name"));

    context.setOpen(false);
    // Closing the server context reaches both clients as "closed"; Ann's queue holds exactly one
    // notice before it, from her own commit.
    List<Object> toAnn = ann.until("closed"::equals);
    assertEquals(1, toAnn.stream().filter(e -> e instanceof TransactionNotice).count(), "" + toAnn);
    bob.until("closed"::equals);
    assertFalse(bob.tc.isOpen());
    context.setOpen(true);
    ann.until("opened"::equals);
    bob.until("opened"::equals);
    assertTrue(bob.tc.isOpen());

    // After reopening, Ann's transaction context still works: these changes are rolled back, so
    // the server never sees person 5 and person 1 keeps its name.
    tc.newTransitoryObject(Queries.is(person(5))).makePermanent();
    tc.getEditable(person(1)).setAttribute("name", "Anna");
    tc.rollback();
    assertEquals(2, context.getTransactionCount());
    assertNull(context.get(person(5), false));
    assertEquals("Ann", tc.get(person(1)).getAttribute("name"));
  }
}

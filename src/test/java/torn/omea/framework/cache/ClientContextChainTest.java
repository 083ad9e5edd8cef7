/*
 * Tests a chain of client contexts over an in-memory server: a connectable context, an object
 * cache, a query optimizer and a secure wrapper. The server counts every selection it runs and
 * holds its asynchronous ones until the gate opens, so tests can check how many requests reach it
 * and what the cache answers. Context events are queued and read back with a ten-second wait.
 */
package torn.omea.framework.cache;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ErrorQueryResult;
import torn.omea.framework.utils.SecureContext;

@Timeout(20)
class ClientContextChainTest {

  /**
   * Ids of the objects the constructor stores: three people and one group.
   */
  final OmeaObjectId p1 = SCHEMA.person.getObjectId(1), p2 = SCHEMA.person.getObjectId(2),
      p3 = SCHEMA.person.getObjectId(3), g = SCHEMA.group.getObjectId("g");
  final CountDownLatch gate = new CountDownLatch(1);
  final AtomicInteger asked = new AtomicInteger();
  final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
  final ConnectableContext connectable = new ConnectableContext(SCHEMA);

  /** The caller's server: counts the selections it runs; its asynchronous ones wait for the gate. */
  final MemoryServerContext server = new MemoryServerContext(SCHEMA) {
    public QueryResult select(Query query, int max) {
      asked.incrementAndGet();
      return super.select(query, max);
    }

    // The deferred selection then runs on yet another thread started by super.selectLater; an
    // interrupt only ends the wait early.
    public void selectLater(Query query, QueryMonitor monitor) {
      asked.incrementAndGet();
      new Thread(() -> {
        try {
          gate.await();
        } catch (InterruptedException e) {
        }
        super.selectLater(query, monitor);
      }).start();
    }
  };

  final ContextListener listener = new ContextListener() {
    public void transactionCommited(TransactionNotice notice) { events.add(notice); }
    public void contextOpened() { events.add("opened"); }
    public void contextClosed() { events.add("closed"); }
  };

  ClientContextChainTest() throws OmeaException {
    server.put(p1, "name", "Ann");
    server.put(p2, "name", "Bob");
    server.put(p3, "name", "Cid");
    server.put(g, "title", "G");
  }

  /**
   * Opening the gate after each test frees any thread still waiting on it.
   */
  @AfterEach
  void openGate() {
    gate.countDown();
  }

  /**
   * Null when nothing arrives within ten seconds.
   */
  Object next() throws InterruptedException {
    return events.poll(10, TimeUnit.SECONDS);
  }

  @Test
  void connectableAnswersOnlyWhileConnected() throws Exception {
    connectable.addContextListener(listener);
    // Before connect, select returns a result that fails on its first hasNext.
    QueryResult none = connectable.select(Queries.is(p1));
    assertInstanceOf(ErrorQueryResult.class, none);
    assertEquals("Context is not connected", assertThrows(OmeaException.class, none::hasNext).getMessage());

    connectable.connect(server);
    // Polled without waiting, so the opened event must already be queued when connect returns.
    assertEquals("opened", events.poll());
    QueryResult result = connectable.select(Queries.is(p1));
    assertInstanceOf(AsynchronousFetcher.class, result);
    assertTrue(result.hasNext());
    assertEquals("Ann", result.next().getAttribute("name"));
    assertFalse(result.hasNext());

    connectable.disconnect();
    assertEquals("closed", events.poll());
  }

  @Test
  void cacheServesObjectsReadOnceUntilACommitChangesThem() throws Exception {
    connectable.connect(server);
    ObjectCacheContext cache = new ObjectCacheContext(connectable);
    cache.addContextListener(listener);
    OmeaObject[] got = new OmeaObject[2];
    CountDownLatch done = new CountDownLatch(2);
    // Both reads of p1 start while the gate is shut, so they are pending together.
    for (int i = 0; i < 2; i++) {
      int k = i;
      cache.getLater(p1, new QueryMonitor() {
        public void performObject(OmeaObject object) { got[k] = object; }
        public void queryCompleted() { done.countDown(); }
        public void queryError(OmeaException error) { fail(error); }
      });
    }
    gate.countDown();
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals("Ann", got[0].getAttribute("name"));
    // Both monitors receive the same instance.
    assertSame(got[0], got[1]);
    QueryResult result = cache.select(Queries.oneOf(List.of(p2, p3)));
    while (result.hasNext()) result.next();
    // Three server selections cover the two reads and the oneOf query; the later get calls add
    // none, so the cache answers them.
    assertEquals(3, asked.get());
    assertSame(got[0], cache.get(p1));
    assertEquals("Bob", cache.get(p2).getAttribute("name"));
    assertEquals(3, asked.get());

    TransactionContext tx = new TransactionContext(cache);
    tx.getEditable(p1).setAttribute("name", "Ada");
    // p2 is deleted by making it transitory.
    tx.getEditable(p2).makeTransitory();
    tx.commit();
    TransactionNotice notice = (TransactionNotice) next();
    // Only p1 is reported as changed; p2 was deleted.
    assertEquals(Set.of(p1), notice.getChangedObjects());
    // The cache drops both committed objects, keeps p3, and fetches p1 again with its new name.
    assertNull(cache.getCached(p1));
    assertNull(cache.getCached(p2));
    assertNotNull(cache.getCached(p3));
    assertEquals("Ada", cache.get(p1).getAttribute("name"));
  }

  @Test
  void alwaysFalseQueryIsAnsweredWithoutTheMaster() throws Exception {
    connectable.connect(server);
    QueryOptimalizationContext optimal = new QueryOptimalizationContext(connectable);
    // A conjunction with none can never fit, so no server selection is made; a plain identity
    // query asks once.
    assertFalse(optimal.select(Queries.and(Queries.is(p1), Queries.none(SCHEMA.person))).hasNext());
    assertEquals(0, asked.get());
    assertTrue(optimal.select(Queries.is(p1)).hasNext());
    assertEquals(1, asked.get());
  }

  @Test
  void secureContextRefusesPoolsItDoesNotAllow() throws Exception {
    connectable.connect(server);
    // Opened first so deferred selections run at once.
    gate.countDown();
    OmeaContext secure = new SecureContext(new ObjectCacheContext(connectable)) {
      // Only the person pool may be read or written; group reads, selections, updates and new
      // objects must all fail.
      protected boolean canRead(OmeaPool pool) { return pool == SCHEMA.person; }
      protected boolean canWrite(OmeaPool pool) { return pool == SCHEMA.person; }
    };
    secure.addContextListener(listener);
    assertEquals("Ann", secure.get(p1).getAttribute("name"));
    assertThrows(OmeaException.class, () -> secure.get(g));
    assertThrows(OmeaException.class, () -> secure.select(Queries.is(g)).hasNext());
    assertThrows(OmeaException.class, () -> secure.createTransaction().updateObjects(List.of(server.get(g))));
    assertThrows(OmeaException.class, () -> new TransactionContext(secure).newTransitoryObject(Queries.is(g)));

    CountDownLatch relayed = new CountDownLatch(1);
    connectable.addContextListener(new ContextListener() {
      public void transactionCommited(TransactionNotice notice) { relayed.countDown(); }
      public void contextOpened() {}
      public void contextClosed() {}
    });
    // The second set is read back as the changed objects; a notice about the group alone reaches
    // the connectable context but not the secure listener.
    server.createExternalTransactionNotice(null, Set.of(g), null).confirmNoticeDelivered();
    assertTrue(relayed.await(10, TimeUnit.SECONDS));
    assertTrue(events.isEmpty());
    server.createExternalTransactionNotice(null, Set.of(g, p3), null).confirmNoticeDelivered();
    // A notice that also names an allowed object is passed on with all its ids, the group
    // included.
    assertEquals(Set.of(g, p3), ((TransactionNotice) next()).getChangedObjects());
  }
}

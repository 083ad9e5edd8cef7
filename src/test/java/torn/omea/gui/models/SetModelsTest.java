/*
 * Tests set models: waiters on ObjectTransferSupport, a SimpleSetModel that loads by query in the
 * background and follows commits, and sets built from other sets that follow their parts. The
 * static edt and await helpers are also used by ListsAndTreesTest. Listeners write to the log on
 * the event thread, and events(name) reads one model's entries back in order.
 */
package torn.omea.gui.models;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.TestSchema;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.functions.Functions;

@Timeout(30)
class SetModelsTest {
  static final TestSchema S = TestSchema.SCHEMA;
  final MemoryServerContext server = new MemoryServerContext(S);
  final ObjectCacheContext cache = new ObjectCacheContext(server);
  final List<String> log = new ArrayList<>(); // written on the event thread only

  static OmeaObjectId p(int key) {
    return S.person.getObjectId(key);
  }

  static Set<Object> ids(Object... ids) {
    return new HashSet<>(Arrays.asList(ids));
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Evaluates the condition on the event thread every 5 ms and fails once 10 seconds have passed
   * without it holding.
   */
  static void await(BooleanSupplier condition) throws Exception {
    boolean[] ok = {false};
    for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
      edt(() -> ok[0] = condition.getAsBoolean());
      if (ok[0]) return;
      assertTrue(System.currentTimeMillis() < end, "condition not met in time");
    }
  }

  /** Records the events of a model as "name:+key", "name:-key", "name:all", "name:WAITING"... */
  ObjectSetListener<Object> rec(String name, ObjectTransferModel model) {
    // The transfer listener is added here, but the returned set listener must be added by the
    // caller.
    model.addObjectTransferListener(new ObjectTransferListener() {
      public void objectTransferStarted() { log.add(name + ":WAITING"); }
      public void objectTransferCompleted() { log.add(name + ":READY"); }
      public void objectTransferFailed() { log.add(name + ":FAILED"); }
      public void objectTransferError(OmeaException ex) {}
    });
    return new ObjectSetListener<Object>() {
      public void contentChanged() { log.add(name + ":all"); }
      public void objectInserted(Object o) { log.add(name + ":+" + o); }
      public void objectRemoved(Object o) { log.add(name + ":-" + o); }
    };
  }

  List<String> events(String name) {
    List<String> l = new ArrayList<>();
    // The colon after the name keeps models whose names share a prefix apart.
    for (String e : log) if (e.startsWith(name + ":")) l.add(e.substring(name.length() + 1));
    return l;
  }

  @Test
  void everyWaiterRunsWhenTheTransferEnds() {
    ObjectTransferSupport transfer = new ObjectTransferSupport();
    transfer.transferStarted();
    // Waiters added during a transfer run in the order they were added when it ends; the null
    // argument gives no action for that outcome, so the success actions run only on completion and
    // the failure actions only on failure.
    for (String r : new String[] {"r1", "r2", "r3"}) OmeaModels.invokeWhenReady(transfer, () -> log.add(r), null);
    transfer.transferCompleted();
    transfer.transferStarted();
    for (String r : new String[] {"f1", "f2"}) OmeaModels.invokeWhenReady(transfer, null, () -> log.add(r));
    transfer.transferFailed();
    assertEquals(List.of("r1", "r2", "r3", "f1", "f2"), log);
  }

  @Test
  void simpleSetLoadsInBackgroundAndFollowsCommits() throws Exception {
    // Persons 1 to 4, all active except person 3.
    for (int k = 1; k <= 4; k++) server.put(p(k), "name", "P" + k, "active", k != 3);
    IsEqual active = new IsEqual(OmeaFunctions.attribute(S.person, "active"), OmeaFunctions.fixed(Boolean.TRUE));
    SimpleSetModel[] m = new SimpleSetModel[2];
    edt(() -> {
      for (int i = 0; i < 2; i++) {
        // The two models differ only in the boolean argument, and both must end with the same
        // content and the same event order.
        m[i] = new SimpleSetModel(cache, active, 0, i == 0, 2);
        m[i].addObjectSetListener(rec("m" + i, m[i]));
        m[i].startLazyLoading();
      }
    });
    await(() -> log.contains("m0:READY") && log.contains("m1:READY"));

    TransactionContext tx = new TransactionContext(cache);
    // One commit makes p1 inactive, p3 active, deletes p2 and creates an active p5.
    tx.getEditable(p(1)).setAttribute("active", false);
    tx.getEditable(p(3)).setAttribute("active", true);
    tx.getEditable(p(2)).makeTransitory();
    OmeaObject created = tx.newTransitoryObject(Queries.is(p(5)));
    created.setAttribute("active", true);
    created.makePermanent();
    tx.commit();
    await(() -> m[0].getObjects().equals(ids(p(3), p(4), p(5))) && m[1].getObjects().equals(ids(p(3), p(4), p(5))));

    edt(() -> {
      for (String n : new String[] {"m0", "m1"}) { // the load, then the commit: each transfer ends after its changes
        List<String> e = events(n);
        assertEquals(ids("WAITING", "+Person(1)", "+Person(2)", "+Person(4)", "READY", "-Person(2)", "-Person(1)", "+Person(3)", "+Person(5)"), new HashSet<>(e));
        // The load's WAITING comes first and its READY after three inserts; the deletion of p2 is
        // reported before the commit's own transfer starts, and that transfer's READY is the last
        // event.
        assertEquals("WAITING READY -Person(2) WAITING READY", e.get(0) + " " + e.get(4) + " " + e.get(5) + " " + e.get(6) + " " + e.get(e.size() - 1));
      }
    });
    // The new filter causes a reload; p2 is deleted and p3 is now active, so only p1 is inactive.
    edt(() -> m[0].setFilter(new IsEqual(OmeaFunctions.attribute(S.person, "active"), OmeaFunctions.fixed(Boolean.FALSE))));
    await(() -> m[0].getObjects().equals(ids(p(1))));
    edt(() -> {
      // The empty filter clears the content within the same event-thread task, with no load.
      m[0].setEmptyFilter();
      assertEquals(0, m[0].getObjectCount());
    });
  }

  @Test
  void setsBuiltOfSetsFollowTheirParts() throws Exception {
    OmeaObjectId g1 = S.group.getObjectId("g1"), g2 = S.group.getObjectId("g2");
    server.put(g1);
    server.put(g2);
    // p1 and p2 are in g1, and p3 is in g2.
    for (int k = 1; k <= 3; k++) server.put(p(k), "group", k == 3 ? g2 : g1);
    ObjectSetModel<?>[] m = new ObjectSetModel<?>[5];
    StaticOmeaSetModel[] st = new StaticOmeaSetModel[2];
    edt(() -> {
      // b before a: each notice reaches b first
      st[1] = OmeaModels.createStaticSet(cache, "Person", List.of(p(2), p(3)));
      st[0] = OmeaModels.createStaticSet(cache, "Person", List.of());
      OmeaModels.setContent(st[0], new Object[] {p(1), p(2)});
      m[0] = OmeaModels.union(st[0], st[1], true);
      m[1] = OmeaModels.union(st[0], OmeaModels.createStaticSet(cache, "Person", List.of(p(3))), false);
      // {p2, p3} minus {p1, p2} leaves {p3}.
      m[2] = new DifferenceSetModel<>(st[1], st[0]);
      SimpleSetModel all = new SimpleSetModel(cache, new FixedQuery(S.person, true));
      // Both sets collect the groups that members of all refer to: m[3] through a reference
      // function, and m[4] by slot name.
      m[3] = new AccessedSetModel<>(all, Functions.converter(all, cache).reference("group"));
      m[4] = new AccessedSetModel2(all, "group");
      for (int i = 0; i < 5; i++) m[i].addObjectSetListener(rec("s" + i, m[i]));
    });
    await(() -> m[3].getObjects().equals(ids(g1, g2)) && m[4].getObjects().equals(ids(g1, g2)));
    edt(() -> {
      assertEquals(ids(p(1), p(2), p(3)), m[0].getObjects());
      assertEquals(ids(p(1), p(2), p(3)), m[1].getObjects());
      assertEquals(ids(p(3)), m[2].getObjects());
      log.clear();
    });

    TransactionContext tx = new TransactionContext(cache);
    tx.getEditable(p(2)).makeTransitory();
    tx.getEditable(p(3)).setReference("group", g1);
    tx.commit();
    await(() -> m[4].getObjects().equals(ids(g1)) && m[3].getObjects().equals(ids(g1)));
    edt(() -> {
      assertEquals(ids(p(1), p(3)), m[0].getObjects());
      // p2 was in both parts of the union, yet the union reports its removal once.
      assertEquals(List.of("-Person(2)"), events("s0"));
      assertEquals(ids(p(1), p(3)), m[1].getObjects());
      // p2 left both parts and p3 is still only in st[1], so the difference is unchanged and sends
      // no event.
      assertEquals(List.of(), events("s2"));
      assertFalse(log.contains("s3:-Group(g1)") || log.contains("s4:-Group(g1)"), "g1 is still reached from p1");
      OmeaModels.setContent(st[0], new Object[] {p(3)});
      // st[0] now holds p3, so the difference becomes empty within the same task.
      assertEquals(ids(), m[2].getObjects());
    });
  }
}

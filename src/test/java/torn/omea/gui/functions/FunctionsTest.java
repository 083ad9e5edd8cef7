/*
 * Tests function models that read values of objects through a cache over an in-memory server. When
 * a value is not cached, the first read on the event thread gives WAITING, a change event for the
 * object follows once the fetch ends, and a second read gives the value. Commits made by a
 * TransactionContext on the same cache reach listeners as change events for the objects whose
 * values depend on the edit. The tests also cover content models, formatting, choice,
 * concatenation, a recursive sum along parents, and an affinity feature that follows the loading
 * of its set.
 */
package torn.omea.gui.functions;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.models.*;

@Timeout(20)
class FunctionsTest {
  final MemoryServerContext server = new MemoryServerContext(SCHEMA);
  final ObjectCacheContext cache = new ObjectCacheContext(server);
  final OmeaObjectId g = SCHEMA.group.getObjectId("g"), p1 = SCHEMA.person.getObjectId(1),
      p2 = SCHEMA.person.getObjectId(2);
  final StaticOmeaSetModel set = OmeaModels.createStaticSet(cache, "Person", Arrays.asList(p1, p2));
  /**
   * Events arrive on other threads, so they go into a blocking queue that the tests poll with a
   * timeout.
   */
  final BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
  final ObjectChangesListener<Object> listener = new ObjectChangesListener<Object>() {
    public void objectChanged(Object o) { changes.add(o); }
    public void allObjectsChanged() { changes.add("all"); }
  };

  FunctionsTest() throws Exception {
    server.put(g, "title", "Team");
    // p1 is in group g and is the parent of p2; the group path, parent and recursive-sum tests
    // below follow these links.
    server.put(p1, "name", "Ann", "age", 30, "group", g);
    server.put(p2, "name", "Bob", "age", 5, "parent", p1);
  }

  /** The value on the event thread, or the transfer state when it is not available yet. */
  static Object get(ObjectFunctionModel f, Object o) throws Exception {
    // A one-element array lets the lambda pass its result back to the calling thread.
    Object[] r = {null};
    SwingUtilities.invokeAndWait(() -> {
      try { r[0] = f.getResult(o); } catch (TemporaryUnavailableException e) { r[0] = f.getObjectTransferState(); }
    });
    return r[0];
  }

  /**
   * Fails when the value is already cached: the first read must give WAITING and the queue must
   * get this object within 5 seconds before the value is read again.
   */
  Object fetched(ObjectFunctionModel f, Object o) throws Exception {
    assertEquals(ObjectTransferState.WAITING, get(f, o));
    assertEquals(o, changes.poll(5, TimeUnit.SECONDS));
    return get(f, o);
  }

  void commit(OmeaObjectId id, String slot, Object value) throws Exception {
    // A fresh transaction over the shared cache, so readers built on that cache see the committed
    // value.
    TransactionContext t = new TransactionContext(cache);
    t.getEditable(id).setAttribute(slot, value);
    t.commit();
  }

  @Test
  void missingObjectsAreFetchedAndCommitsReachReaders() throws Exception {
    OmeaToObjectFunctionConverter converter = Functions.converter(set, cache);
    ObjectFunctionModel name = converter.attribute("name"), parent = converter.reference("parent");
    name.addObjectChangesListener(listener);
    assertEquals("Ann", fetched(name, p1));
    assertEquals(ObjectTransferState.READY, name.getObjectTransferState());
    // The key is read from the id itself, so it is 2 at once, with no fetch.
    assertEquals(2, get(converter.key(), p2));
    assertEquals(p1, fetched(parent, p2));
    // The path follows p1's group reference to g and reads g's title.
    ObjectFunctionModel title = new OmeaToFunctionBridge(set, cache, OmeaFunctions.pathToAttribute(SCHEMA.person, "group.title"));
    title.addObjectChangesListener(listener);
    assertEquals("Team", fetched(title, p1));
    commit(g, "title", "Crew");
    // The edit to g is reported as a change of p1, the object whose path reaches g.
    assertEquals(p1, changes.poll(5, TimeUnit.SECONDS));
    assertEquals("Crew", fetched(title, p1));
  }

  @Test
  void contentModelsAndComposedFunctions() throws Exception {
    // Both persons are cached first, so the sum is computed at once without WAITING.
    cache.get(p1);
    cache.get(p2);
    OmeaContentModel content = new OmeaContentModel(set, cache);
    // Starting from the object itself and following parent links, the ages are added from 0: for
    // p2 that is 5 + 30 = 35, and p1, with no parent, gives its own age.
    content.add("sum", new RecursiveFunction(OmeaFunctions.self(SCHEMA.person), OmeaFunctions.reference(SCHEMA.person, "parent"),
        OmeaFunctions.attribute(SCHEMA.person, "age")) {
      protected Object createAgregator() { return 0; }
      protected Object agregateObject(Object sum, Object age) { return (Integer) sum + (Integer) age; }
      protected Object freeAgregator(Object sum) { return sum; }
    });
    ObjectFunctionModel sum = content.extractSlot("sum");
    sum.addObjectChangesListener(listener);
    assertEquals(35, get(sum, p2));
    commit(p1, "age", 31);
    assertEquals(p1, changes.poll(5, TimeUnit.SECONDS));
    // p1 changed and p2's sum includes p1's age, so both are reported, p1 first.
    assertEquals(p2, changes.poll(5, TimeUnit.SECONDS));
    // After the commit the sum needs a new fetch: WAITING, then 5 + 31 = 36.
    assertEquals(36, fetched(sum, p2));
    assertEquals(31, content.getContent(p1, "sum"));

    OmeaToObjectFunctionConverter converter = Functions.converter(set, cache);
    StaticOmeaSetModel adults = OmeaModels.createStaticSet(cache, "Person", Arrays.asList(p1));
    DefaultContentModel<OmeaObjectId> table = new DefaultContentModel<>(set.getSpace());
    // Age 31 from the earlier commit is formatted with the pattern "000" as "031".
    table.add("age", Functions.format(converter.attribute("age"), new DecimalFormat("000")));
    // Gives "adult" for members of adults and null for all other objects.
    table.add("kind", new ChoiceFunction(new AffinityFeature<>(adults), Functions.fixed("adult"), Functions.fixedNull()));
    table.add("line", new Concatention(converter.reference("parent"), converter.attribute("name"), Functions.toString(Functions.fixed(1))));
    table.add("years", converter.attribute("age"));
    table.add("sum", sum);
    table.addObjectChangesListener(listener);
    assertEquals(Arrays.asList(Integer.class, Integer.class, String.class, Integer.class),
        Arrays.asList(content.getSlotClass("sum"), table.getSlotClass("years"), table.getSlotClass("kind"), table.getSlotClass("sum")));
    assertEquals("031", table.getContent(p1, "age"));
    assertEquals(Arrays.asList("adult", null), Arrays.asList(table.getContent(p1, "kind"), table.getContent(p2, "kind")));
    // For p2 the line is "Ann1": the name Ann comes through p2's parent p1, then the fixed 1 as
    // text.
    assertEquals("Ann1", table.getContent(p2, "line"));
    // Replacing the content of adults reaches the table as one "all" event, and p2 is now an
    // adult.
    adults.setContent(Arrays.asList(p1, p2));
    assertEquals("all", changes.poll());
    assertEquals("adult", table.getContent(p2, "kind"));
    assertTrue(Spaces.singleton("adult").isValid("adult") && !Spaces.onlyNull.isValid("") && Spaces.anything.isValid(null));
  }

  @Test
  void affinityFollowsTheLoadingOfItsSet() throws Exception {
    // A set loaded by a query for p2 alone.
    SimpleSetModel loading = new SimpleSetModel(cache, Queries.oneOf(Arrays.asList(p2)));
    AffinityFeature<OmeaObjectId> feature = new AffinityFeature<>(loading);
    feature.addObjectTransferListener(new ObjectTransferListener() {
      public void objectTransferStarted() { changes.add(ObjectTransferState.WAITING); }
      public void objectTransferCompleted() { changes.add(ObjectTransferState.READY); }
      public void objectTransferFailed() { }
      public void objectTransferError(OmeaException e) { }
    });
    SwingUtilities.invokeAndWait(loading::getObjectCount); // models are loaded from the event thread
    // The feature reports the set's transfer start and end as its own, and only then gives true
    // for p2.
    assertEquals(ObjectTransferState.WAITING, changes.poll(5, TimeUnit.SECONDS));
    assertEquals(ObjectTransferState.READY, changes.poll(5, TimeUnit.SECONDS));
    assertEquals(true, get(feature, p2));
  }
}

/*
 * Checks that a TransactionContext holds edits away from the server until commit, rollback or
 * safepoint. The context sits on an ObjectCacheContext over a ConnectableContext, which is joined
 * to an in-memory server that the constructor seeds. Each test reads the server directly through
 * name(...) and compares the ordered events list filled by the listener. The constructor seeds the
 * server before connecting and adds the listener before any test edits, so every change is
 * recorded.
 */
package torn.omea.framework.transaction;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.server.ObjectsForUpdateSorter;

@Timeout(20)
class TransactionContextTest {

  /**
   * Both persons and g exist on the server from the start, while h does not, so tests that use h
   * must create it.
   */
  final OmeaObjectId p1 = SCHEMA.person.getObjectId(1), p2 = SCHEMA.person.getObjectId(2),
      g = SCHEMA.group.getObjectId("g"), h = SCHEMA.group.getObjectId("h");
  final MemoryServerContext server = new MemoryServerContext(SCHEMA);
  final ConnectableContext connectable = new ConnectableContext(SCHEMA);
  final TransactionContext tx = new TransactionContext(new ObjectCacheContext(connectable));
  final List<String> events = new ArrayList<>();
  /**
   * Each callback appends one string, so a test can check both which events came and their exact
   * order; the tests also read getLastError() from this listener.
   */
  final ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener() {
    public void changesCanceled(EditableContext context) { events.add("canceled"); }
    public void changesCommited(EditableContext context) { events.add("commited"); }
    public void objectChanged(EditableContext context, OmeaObjectId id) { events.add("changed " + id); }
  };

  TransactionContextTest() throws OmeaException {
    server.put(p1, "name", "Ann");
    server.put(p2, "name", "Bob");
    server.put(g, "title", "G");
    connectable.connect(server);
    tx.addEditableContextListener(errors);
  }

  /**
   * Reads from the server itself rather than through the cache or the transaction, so it shows
   * only what has been committed.
   */
  String name(OmeaObjectId id) throws OmeaException {
    return (String) server.get(id).getAttribute("name");
  }

  @Test
  void commitStoresCreatedChangedAndDeletedObjects() throws Exception {
    OmeaObject group = tx.newTransitoryObject(Queries.is(h));
    group.makePermanent();
    group.setAttribute("title", "H");
    OmeaObject ann = tx.getEditable(p1);
    ann.setAttribute("name", "Ada");
    ann.setReference("group", h);
    tx.getEditable(p2).makeTransitory();
    // The server still holds the old name here, because the edits exist only inside the
    // transaction.
    assertEquals("Ann", name(p1));
    tx.commit();

    // h and p1 were each edited twice (makePermanent and title for h; name and group for p1) and
    // p2 once, giving one "changed" per edit in edit order, then a single "commited".
    assertEquals(List.of("changed " + h, "changed " + h, "changed " + p1, "changed " + p1, "changed " + p2, "commited"), events);
    assertEquals("H", server.get(h).getAttribute("title"));
    assertEquals("Ada", name(p1));
    assertEquals(h, server.get(p1).getReference("group"));
    // p2 was deleted by makeTransitory, so after the commit the server returns null for it.
    assertNull(server.get(p2, false));
  }

  @Test
  void rollbackDiscardsChanges() throws Exception {
    tx.getEditable(p1).setAttribute("name", "Ada");
    tx.rollback();
    // After rollback, reads through the transaction give the cached value again and the
    // transaction is clean.
    assertEquals("Ann", tx.get(p1).getAttribute("name"));
    assertFalse(tx.isDirty());
    tx.commit();
    // The commit of a clean transaction writes nothing and adds no "commited" event, so the list
    // ends with "canceled".
    assertEquals("Ann", name(p1));
    assertEquals(List.of("changed " + p1, "canceled"), events);
  }

  @Test
  void safepointSendsChangesToTheTransactionAndReportsMasterErrors() throws Exception {
    tx.getEditable(p1).setAttribute("name", "Ada");
    connectable.disconnect();
    // While disconnected the safepoint cannot reach the master; the error goes to the listener
    // instead of being thrown, so the test goes on.
    tx.safepoint();
    assertEquals("Context is not connected", errors.getLastError().getMessage());
    connectable.connect(server);
    tx.safepoint();
    // A successful safepoint still leaves the server unchanged, so a safepoint does not commit.
    assertEquals("Ann", name(p1));
    connectable.disconnect();
    // The commit is made while disconnected, yet the server then holds "Ada", so what the
    // safepoint sent earlier reaches the server with this commit.
    tx.commit();
    assertEquals("Ada", name(p1));
  }

  @Test
  void sorterPutsCreatedReferencedObjectsBeforeTheirReferrers() throws Exception {
    OmeaObject group = tx.newTransitoryObject(Queries.is(h));
    group.makePermanent();
    OmeaObject ann = tx.getEditable(p1), bob = tx.getEditable(p2);
    ann.setReference("group", h);
    bob.setAttribute("name", "Bo");
    OmeaObject dropped = tx.newTransitoryObject(Queries.is(SCHEMA.group.getObjectId("x")));
    // The never-permanent object is left out, so four inputs give three objects to update.
    List sorted = ObjectsForUpdateSorter.getSortedObjectsToUpdate(List.of(ann, bob, group, dropped));
    assertEquals(3, sorted.size());
    // group is created in this transaction and ann refers to it, so the created group must come
    // before ann.
    assertTrue(sorted.indexOf(group) < sorted.indexOf(ann));
    OmeaObject self = tx.newTransitoryObject(Queries.is(SCHEMA.group.getObjectId("s"))), kid = tx.newTransitoryObject(Queries.is(SCHEMA.group.getObjectId("k")));
    self.makePermanent();
    kid.makePermanent();
    // A reference from an object to itself must not block the ordering; self still comes before
    // kid, which refers to it.
    self.setReference("parent", self.getId());
    kid.setReference("parent", self.getId());
    assertEquals(List.of(self, kid), ObjectsForUpdateSorter.getSortedObjectsToUpdate(List.of(kid, self)));
  }
}

/*
 * Checks a MemoryServerContext's reads, missing-object errors and listener calls while it is
 * closed and reopened; the listener turns each call into a string on a blocking queue that the
 * test waits on with a timeout.
 */
package torn.omea.framework.server;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

@Timeout(20)
class ServerContextTest {

  final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

  /**
   * Waits up to ten seconds; a null from a timeout fails the next assertion rather than blocking
   * the test.
   */
  String next() throws InterruptedException {
    return events.poll(10, TimeUnit.SECONDS);
  }

  @Test
  void getsStoredObjectsAndTellsListenersOnOtherThreads() throws Exception {
    MemoryServerContext server = new MemoryServerContext(SCHEMA);
    OmeaObjectId ann = SCHEMA.person.getObjectId(1), bob = SCHEMA.person.getObjectId(2);
    server.put(ann, "name", "Ann");
    server.addContextListener(new ContextListener() {
      public void transactionCommited(TransactionNotice n) { events.add("commit " + n.getChangedObjects()); }
      public void contextOpened() { events.add("opened"); }
      public void contextClosed() { events.add("closed"); }
    });

    assertEquals("Ann", server.get(ann).getAttribute("name"));
    OmeaObjectDoesNotExistException missing = assertThrows(OmeaObjectDoesNotExistException.class, () -> server.get(bob));
    assertEquals("Object does not exist: " + bob, missing.getMessage());
    assertNull(server.get(bob, false));

    // The notice for Ann's change is created before the context closes, yet the test expects
    // "closed" first and the commit event only after confirmNoticeDelivered.
    TransactionNoticeDeliverConfirmation done = server.createExternalTransactionNotice(null, Set.of(ann), null);
    server.setOpen(false);
    assertEquals("closed", next());
    // While closed, reads fail with an OmeaException instead of returning stored objects.
    assertEquals("Context is not connected", assertThrows(OmeaException.class, () -> server.get(ann)).getMessage());
    done.confirmNoticeDelivered();
    assertEquals("commit " + List.of(ann), next());
    server.setOpen(true);
    assertEquals("opened", next());
  }
}

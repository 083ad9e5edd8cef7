/*
 * Checks the helper classes one by one: TimeoutExecutor batching and retry after a failure,
 * BackgroundProcess cancelling its pending GUI work, TraceableThread, State lookup by code and
 * identity after serialization, OmeaLogger's resource bundle, and the messages and cause lookup of
 * OmeaErrors. Tests that depend on other threads wait on blocking queues, joins or empty
 * invokeAndWait calls instead of sleeping.
 */
package torn.omea.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.TestSchema;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.*;
import torn.omea.framework.utils.State;

@Timeout(20)
class UtilitiesTest {

  @Test
  void timeoutExecutorPerformsQuicklyAddedObjectsTogetherAfterTheTimeout() throws Exception {
    BlockingQueue<Set<Object>> batches = new LinkedBlockingQueue<>();
    // The task gets the collected objects after 200 ms; they are copied into a set so the batch
    // can be compared whole.
    TimeoutExecutor executor = new TimeoutExecutor(200, objects -> batches.add(new HashSet<>(objects)));
    long start = System.currentTimeMillis();
    executor.addObject("a");
    executor.addObject("b");
    // Adding "a" a second time is expected to leave a single "a" in the batch.
    executor.addObject("a");
    assertEquals(Set.of("a", "b"), batches.poll(10, SECONDS));
    // The elapsed 200 ms shows that the batch waited for the timeout instead of running at once.
    assertTrue(System.currentTimeMillis() - start >= 200);
    executor.addObject("c");
    // Once a batch has run, a new object starts a fresh batch that contains only itself.
    assertEquals(Set.of("c"), batches.poll(10, SECONDS));
  }

  @Test
  void timeoutExecutorGivesAFailedTaskItsObjectsAgain() throws Exception {
    BlockingQueue<Set<Object>> batches = new LinkedBlockingQueue<>();
    AtomicInteger calls = new AtomicInteger();
    TimeoutExecutor executor = new TimeoutExecutor(50, objects -> {
      batches.add(new HashSet<>(objects));
      // The first run throws. The test expects the same objects to be handed over again and the
      // IOException to be logged under "torn.omea.utils".
      if (calls.incrementAndGet() == 1) throw new IOException("first try fails");
    });
    List<Throwable> reported = Collections.synchronizedList(new ArrayList<>());
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        reported.add(record.getThrown());
      }
      public void flush() {}
      public void close() {}
    };
    // Logger handlers are global, so this one is removed in the finally block to keep other tests
    // clean.
    Logger.getLogger("torn.omea.utils").addHandler(handler);
    try {
      executor.addObject("a");
      assertEquals(Set.of("a"), batches.poll(10, SECONDS));
      assertEquals(Set.of("a"), batches.poll(10, SECONDS));
      // The last argument prints the logged exceptions if the assertion fails.
      assertTrue(reported.stream().anyMatch(e -> e != null && "first try fails".equals(e.getMessage())), "" + reported);
    } finally {
      Logger.getLogger("torn.omea.utils").removeHandler(handler);
    }
  }

  @Test
  void backgroundProcessRunsAndSkipsGuiCodeOnceCancelled() throws Exception {
    List<String> ran = Collections.synchronizedList(new ArrayList<>());
    BackgroundProcess process = new BackgroundProcess("process") {
      public void performProcess() {
        ran.add("performed");
        executeGUI_ifNotCancelled(() -> ran.add("gui"));
      }
    };
    process.start();
    process.join();
    // An empty invokeAndWait runs after the GUI events already queued, so "gui" has been added by
    // the time it returns.
    SwingUtilities.invokeAndWait(() -> {});
    CountDownLatch release = new CountDownLatch(1);
    // Blocks the event thread until release, so the runnable queued below cannot run before
    // cancel().
    SwingUtilities.invokeLater(() -> {
      try {
        release.await();
      } catch (InterruptedException e) {
      }
    });
    // Queued before the cancel but run after it. The expected list leaves it out, so the check of
    // cancellation must happen when the runnable runs.
    process.executeGUI_ifNotCancelled(() -> ran.add("queued"));
    process.cancel();
    process.executeGUI_ifNotCancelled(() -> ran.add("late"));
    release.countDown();
    // Flushes the event queue after the release, so "queued" and "late" would have run by now if
    // they were going to.
    SwingUtilities.invokeAndWait(() -> {});
    assertEquals(List.of("performed", "gui"), ran);
  }

  @Test
  void traceableThreadRunsItsTarget() throws Exception {
    AtomicReference<Thread> ranOn = new AtomicReference<>();
    Thread thread = new TraceableThread(() -> ranOn.set(Thread.currentThread()), "target");
    thread.start();
    thread.join();
    // The target runs on the TraceableThread itself, not on the thread that started it.
    assertSame(thread, ranOn.get());
  }

  static class Phase extends State {
    /**
     * Each state has a display name, given by toString, and a code used for lookup.
     */
    static final Phase OPEN = new Phase("Open", "O"), SHUT = new Phase("Shut", "S");

    Phase(String name, String code) {
      super(name, code);
    }
  }

  @Test
  void statesAreFoundByCodeAndResolvedAfterSerialization() throws Exception {
    State found = State.getState(Phase.class, "S");
    assertSame(Phase.SHUT, found);
    assertEquals("Shut", found.toString());
    // An unknown code yields a State whose text is the code itself.
    State unknown = State.getState(Phase.class, "X");
    assertEquals("X", unknown.toString());
    assertNotEquals(Phase.OPEN, Phase.SHUT);
    // Lookups are per class: code "O" under State is not Phase.OPEN.
    assertNotEquals(State.getState(State.class, "O"), Phase.OPEN);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(Phase.OPEN);
    Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // Deserialization resolves back to the existing instance, so identity comparison keeps
    // working.
    assertSame(Phase.OPEN, back);
    assertEquals("Open", back.toString());
  }

  @Test
  void loggersUseTheLogsBundle() {
    Logger logger = OmeaLogger.getLogger("torn.omea.utilities");
    assertEquals("torn/omea/utils/logs", logger.getResourceBundleName());
    assertEquals("Communication error", logger.getResourceBundle().getString("Communication error"));
    // A logger name outside the expected prefix is rejected with an AssertionError.
    assertThrows(AssertionError.class, () -> OmeaLogger.getLogger("other"));
  }

  @Test
  void errorsTakeTheirMessagesFromTheBundle() {
    OmeaObjectId id = TestSchema.SCHEMA.person.getObjectId(7);
    OmeaException missing = OmeaErrors.objectDoesNotExist(id);
    // The object id of person 7 prints as "Person(7)" inside the message.
    assertEquals("Object does not exist: Person(7)", missing.getMessage());
    assertSame(id, ((OmeaObjectDoesNotExistException) missing).getObjectId());
    assertEquals("Too many objects: 12, at most 10 allowed", OmeaErrors.tooManyObjects(12, 10).getMessage());
    OmeaException shutdown = OmeaErrors.connectionShutdown();
    assertEquals("Connection has been shut down", shutdown.getMessage());
    // The cause chain is followed to its deepest OmeaException. A wrapper whose cause is not an
    // OmeaException is returned itself.
    assertSame(shutdown, OmeaErrors.firstOmeaCause(new OmeaException(new OmeaException(shutdown))));
    OmeaException wrapper = new OmeaException(new IOException());
    assertSame(wrapper, OmeaErrors.firstOmeaCause(wrapper));
  }
}

/*
 * Runs client and server against each other over loopback sockets: calls to services, refusals and
 * errors, a raw peer sending a foreign class, the limit on simultaneous calls, notifications to
 * listening clients and per-group multiplexed agents. Each test builds its own server and clients
 * through the NetFixture field, and the @AfterEach method shuts them down. The echo agent is the
 * main service, and it writes into the shared received queue so the tests can check what the
 * server got. listen and next turn notifications into a queue with a bounded wait, so a missing
 * message fails an assertion instead of blocking.
 */
package torn.omea.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

@Timeout(30)
class SocketsTest {
  /**
   * JUnit creates a new test instance for each test method, so every test gets a fresh fixture and
   * port.
   */
  private final NetFixture net = new NetFixture();
  /**
   * Filled by the echo agent on the server side. It is added before the confirmation is sent, so a
   * test can poll it without waiting once the message call has returned.
   */
  private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

  /** Answers "login:request"; a request starting with "msg" is stored and confirmed, "bad" gets an error. */
  private final ServiceAgent echo = new ServiceAgent() {
    public void handleCall(Object request, Call call) throws OmeaException {
      // For "bad", an exception object is sent as the reply and the client call throws it with
      // this message. For "msg…", the request is stored and confirmed. Any other string is
      // answered with the authorized user and the request joined by a colon.
      if ("bad".equals(request)) call.say(new OmeaException("bad request"));
      else if (((String) request).startsWith("msg") && received.add(request)) call.say(CallParts.CONFIRMATION);
      else call.say(call.getAuthorizedUser() + ":" + request);
    }
    public void addNotificationListener(User user) {}
    public void removeNotificationListener(User user) {}
  };

  @AfterEach
  void close() {
    net.close();
  }

  private static Object query(Client client, String service, Object request) throws OmeaException {
    return CallCases.query(client, service, request).call();
  }

  /**
   * Each notification for the service is appended to the returned queue; the subscription
   * callbacks do nothing.
   */
  private static BlockingQueue<Object> listen(Client client, String service) {
    BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    client.setReaderForService(service, new NotificationConsumer() {
      public void consumeNotification(Object message) {
        queue.add(message);
      }
      public void subscriptionStarted() {}
      public void subscriptionStoped() {}
    });
    return queue;
  }

  private static Object next(BlockingQueue<Object> queue) throws InterruptedException {
    // Returns null after five seconds, which makes the following assertEquals fail with a clear
    // value.
    return queue.poll(5, TimeUnit.SECONDS);
  }

  @Test
  void clientCallsServicesOfTheServerUntilShutdown() throws Exception {
    DefaultServer server = net.server();
    server.setServiceProvider("/echo", echo);
    server.enableStandardUtilities();
    DefaultClient client = net.client("ann", 2);

    assertEquals(new DefaultUser("ann"), CallCases.getAuthorizedUser(client).call());
    assertEquals("ann:hi", query(client, "/echo", "hi"));
    // A confirmed message call returns null; the request has already been stored by the time the
    // reply arrives, so the poll below finds it.
    assertNull(CallCases.message(client, "/echo", "msg 1").call(new TimePeriod(2000)));
    assertEquals("msg 1", received.poll());
    assertTrue(client.ping() >= 0);
    assertEquals("ann:again", CallCases.query(client, "/echo", "again").call(new TimePeriod(2000)));
    long now = System.currentTimeMillis();
    // Server time may differ from local time by up to 2000 ms.
    assertEquals(now, client.serverTime().getTime(), 2000);

    server.shutdown();
    // No call is left open once the server has shut down.
    assertEquals(0, server.getCallCount());
    // Binding the same port is retried until it succeeds, which shows that the server released its
    // socket.
    NetFixture.await(() -> { // the port is free again
      try (ServerSocket again = new ServerSocket(net.port)) {
        return true;
      } catch (IOException inUse) {
        return false;
      }
    });
    assertThrows(OmeaException.class, client::ping);
    client.shutdown();
    assertFalse(client.isOperating());
    assertThrows(OmeaException.class, () -> client.newCall("/echo"));
  }

  @Test
  void refusalsAndUnknownServicesEndTheCallWithAnError() throws Exception {
    DefaultServer server = net.server();
    server.setServiceProvider("/echo", echo);
    server.setServiceProvider("/users", ServerUtils.checkUserClass(DefaultUser.class, echo));
    server.enableStandardUtilities();

    // The refusal thrown in performAuthorization reaches the client as the cause of the exception
    // thrown by ping.
    OmeaException refused = assertThrows(OmeaException.class, net.client("intruder", 1)::ping);
    assertEquals("refused intruder", refused.getCause().getMessage());

    DefaultClient ann = net.client("ann", 1), anonymous = net.client("", 1);
    OmeaException unknown = assertThrows(OmeaException.class, () -> query(ann, "/nowhere", "hi"));
    assertFalse(unknown instanceof OmeaIOTimeoutException); // the server ended the call, no answer awaited
    assertTrue(ann.ping() >= 0); // the pool got its call back
    OmeaException bad = assertThrows(OmeaException.class, () -> CallCases.message(ann, "/echo", "bad").call());
    assertEquals("bad request", bad.getMessage());

    // /users wraps the echo agent with a check that the caller is a DefaultUser. ann passes, while
    // the anonymous caller gets an OmeaException object back as its reply.
    assertEquals("ann:hi", query(ann, "/users", "hi"));
    assertEquals("null:hi", query(anonymous, "/echo", "hi"));
    assertTrue(query(anonymous, "/users", "hi") instanceof OmeaException);
  }

  @Test
  void aPeerSendingAClassOutsideTheProtocolIsCutOff() throws Exception {
    net.server();
    // A raw socket skips the client protocol and sends a File where the login is expected. The 5 s
    // read timeout makes a server that keeps the socket open fail the test rather than hang it.
    try (Socket peer = new Socket("127.0.0.1", net.port)) {
      peer.setSoTimeout(5000);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // one write: the server may cut off mid-stream
      ObjectOutputStream login = new ObjectOutputStream(bytes);
      login.writeObject(new File("ann"));
      login.flush();
      peer.getOutputStream().write(bytes.toByteArray());
      // The ObjectInputStream constructor reads the stream header, so a server that closes without
      // writing makes this throw EOFException.
      assertThrows(EOFException.class, () -> new ObjectInputStream(peer.getInputStream()).readObject());
    }
  }

  @Test
  void newCallWaitsForAFreeCallThenFails() throws Exception {
    net.server().enableStandardUtilities();
    DefaultClient client = net.client("ann", 1);
    // The only call of the pool is held open, so ping has to wait for a free call.
    Call busy = client.newCall("/std");

    long start = System.currentTimeMillis();
    // ping waits the fixture's 300 ms waitingForFreeCall period and then fails with the
    // waiting-for-free-call error.
    OmeaException timeout = assertThrows(OmeaException.class, client::ping);
    assertEquals(OmeaErrors.waitingForFreeCallTimeout().getMessage(), timeout.getMessage());
    assertTrue(System.currentTimeMillis() - start >= 300);

    // Returning the held call frees the pool, and the next ping succeeds.
    client.finishCall(busy);
    assertTrue(client.ping() >= 0);
  }

  @Test
  void listeningClientsReceiveBroadcastsAndTheirOwnMessages() throws Exception {
    DefaultServer server = net.server();
    User ann = new DefaultUser("ann"), bob = new DefaultUser("bob"), cid = new DefaultUser("cid");
    // cid listens only on /other, so it must get "for cid" and nothing sent to /news.
    BlockingQueue<Object> toCid = listen(net.client("cid", 1), "/other"); // confirms /news unread
    BlockingQueue<Object> toAnn = listen(net.client("ann", 1), "/news");
    BlockingQueue<Object> toBob = listen(net.client("bob", 1), "/news");
    BlockingQueue<Object> toAnonymous = listen(net.client("", 1), "/news");
    // Only the named users are awaited; the anonymous listener has no user to look up.
    NetFixture.await(() -> server.isUserListening(ann) && server.isUserListening(bob) && server.isUserListening(cid));
    assertFalse(server.isUserListening(new DefaultUser("carl")));
    // the anonymous connection is registered once a broadcast reaches it
    NetFixture.await(() -> {
      // The broadcast is repeated until the anonymous queue gets one, so every /news queue may
      // hold several leading "ping" messages; the loops below skip them.
      server.dispatchMessage("/news", "ping", CallCases.ALL);
      return toAnonymous.poll() != null;
    });

    // ann and bob are expected to get this, while the anonymous client is not: its first message
    // other than "ping" must be "all".
    server.dispatchMessage("/news", "users only", CallCases.createGenericHandler(false, true));
    // Only bob's queue expects "for bob", and it comes between "users only" and "all", in the
    // order sent.
    server.sendToUser("/news", bob, "for bob");
    server.dispatchMessage("/news", "all", CallCases.ALL);
    server.sendToUser("/other", cid, "for cid");
    assertEquals("for cid", next(toCid));
    for (Object message : new Object[] {"users only", "all"}) {
      while ("ping".equals(toAnn.peek())) toAnn.poll();
      assertEquals(message, next(toAnn));
    }
    for (Object message : new Object[] {"users only", "for bob", "all"}) {
      while ("ping".equals(toBob.peek())) toBob.poll();
      assertEquals(message, next(toBob));
    }
    Object first;
    while ("ping".equals(first = next(toAnonymous)));
    assertEquals("all", first);
    // Sending to a user with no connection throws instead of dropping the message.
    assertThrows(OmeaException.class, () -> server.sendToUser("/news", new DefaultUser("carl"), "lost"));
  }

  @Test
  void multiplexersGiveEachUserGroupItsOwnAgent() throws Exception {
    // One counter is shared by both multiplexers so every agent name is distinct, for example
    // "a1", "b2", "a3" and "b4".
    AtomicInteger created = new AtomicInteger();
    DefaultServer server = net.server();
    server.setServiceProvider("/m", new ServiceMultiplexer() {
      protected Object getUserGroup(User caller) {
        // The group is the first letter of the login, so ann and amy share group 'a' and bob alone
        // has 'b'.
        return caller.getLogin().charAt(0);
      }
      protected ServiceAgent createServiceForUserGroup(Object group) {
        return groupAgent(group + "" + created.incrementAndGet());
      }
    });
    server.setServiceProvider("/m14", new ServiceMultiplexer14() {
      protected Object getUserGroup(User caller) {
        return caller.getLogin().charAt(0);
      }
      protected ServiceAgent createServiceForUserGroup(Object group) {
        return groupAgent(group + "" + created.incrementAndGet());
      }
    });
    DefaultClient ann = net.client("ann", 1), amy = net.client("amy", 1), bob = net.client("bob", 1);
    for (String service : new String[] {"/m", "/m14"}) {
      Object agentOfAnn = query(ann, service, "?");
      assertEquals(agentOfAnn, query(amy, service, "?"));
      // Same group gives the same agent name, which means one agent per group rather than one per
      // caller.
      assertNotEquals(agentOfAnn, query(bob, service, "?"));
    }
    // Two services with two groups each give 4 agents. Any agent created again for a repeated
    // group would raise the count.
    assertEquals(4, created.get());
  }

  private static ServiceAgent groupAgent(String name) {
    return new DedicatedServiceAgent(null) {
      public void handleCall(Object request, Call call) throws OmeaException {
        call.say(name);
      }
    };
  }
}

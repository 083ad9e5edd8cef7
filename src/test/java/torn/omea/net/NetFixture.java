/*
 * Gives the socket tests a server on a free local port, clients that log in under a chosen name,
 * the server-side login check and short timeouts, and tears all of them down after each test.
 * server() must run before client(), since client() connects to the port field that server() fills
 * in. Each client is kept in a list so close() can shut down those still operating before it shuts
 * the server. await polls a condition every 10 ms for up to five seconds.
 */
package torn.omea.net;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import torn.omea.framework.errors.OmeaException;

/** The caller's parts for the socket tests: login authorization, short timeouts, cleanup. */
public class NetFixture implements GenericServer.Delegate, Timeouts {
  public int port;
  public DefaultServer server;
  private final List<DefaultClient> clients = new ArrayList<>();

  /** Server side: reads the login sent by the client; "" is anonymous, "intruder" is refused. */
  public User performAuthorization(Call call) throws OmeaException {
    // The client delegate built in client() sends its login with call.say, and this reads that
    // same object, so the cast holds for clients made by this fixture.
    String login = (String) call.listenTo();
    if ("intruder".equals(login)) throw new OmeaException("refused " + login);
    // An empty login maps to a null user, which the tests see as anonymous: the echo agent then
    // answers "null:hi".
    return login.isEmpty() ? null : new DefaultUser(login);
  }

  public DefaultServer server() throws Exception {
    // Binding port 0 lets the system pick a free port; the probe socket is closed so the server
    // can bind the same number.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Kept in the field so close() can shut it down.
    return server = new DefaultServer(port, this);
  }

  public DefaultClient client(String login, int maxConn) {
    // The subscription callbacks are ignored. Tests pass maxConn 1 when they need a single call to
    // exhaust the pool.
    DefaultClient client = new DefaultClient("127.0.0.1", port, maxConn, new GenericClient.Delegate() {
      public void subscriptionStarted() {}
      public void subscriptionFailed(OmeaException e) {}
      public void authorization(Call call) throws OmeaException {
        call.say(login);
      }
    }, this);
    clients.add(client);
    return client;
  }

  /** Shuts down the clients still operating, then the server. */
  public void close() {
    // Only operating clients are shut down, because a test may already have shut one down itself.
    for (DefaultClient client : clients) if (client.isOperating()) client.shutdown();
    try {
      if (server != null) server.shutdown();
    } catch (RuntimeException | AssertionError alreadyClosed) { // a test shut it down itself
    }
  }

  public static void await(BooleanSupplier condition) throws InterruptedException {
    // After 5000 ms without the condition holding, an AssertionError is thrown so JUnit reports a
    // failure instead of the test hanging.
    long deadline = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
      Thread.sleep(10);
    }
  }

  public TimePeriod defaultTimeout() { return new TimePeriod(3000); }
  public TimePeriod authorizationTimeout() { return new TimePeriod(3000); }
  /**
   * The test of waiting for a free call checks that at least these 300 ms pass before the failure.
   */
  public TimePeriod waitingForFreeCall() { return new TimePeriod(300); }
  public TimePeriod listenNoMessageTimeout() { return new TimePeriod(3000); }
  public TimePeriod listenRecallTime() { return new TimePeriod(100); }
}

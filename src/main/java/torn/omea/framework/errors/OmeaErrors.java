/*
 * Builds the framework's exceptions, taking each message from a resource bundle and appending the
 * offending id, service or user where one is given. It also unwraps chains of nested framework
 * exceptions. Each factory returns a new exception without throwing it, so the caller must throw
 * the result.
 */
package torn.omea.framework.errors;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.User;

public class OmeaErrors {
  /**
   * The bundle is loaded once, when the class initializes, and is shared by all the factories; a
   * key missing from it fails in getString when that factory is called.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/omea/framework/errors/errors");

  public static OmeaException objectDoesNotExist(OmeaObjectId id) {
    return new OmeaObjectDoesNotExistException(bundle.getString("objectDoesNotExist") + ": " + id, id);
  }

  public static OmeaException contextNotConnected() {
    return new OmeaException(bundle.getString("contextNotConnected"));
  }

  public static OmeaIOException  connectionShutdown() {
    return new OmeaIOException(bundle.getString("connectionShutdown"));
  }

  public static OmeaIOException  serverShutdown() {
    return new OmeaIOException(bundle.getString("serverShutdown"));
  }

  public static OmeaException unknownService(String serviceId) {
    return new OmeaException(bundle.getString("unknownService") + ": " + serviceId);
  }

  public static OmeaException noSuchUser(User user) {
    return new OmeaException(bundle.getString("noSuchUser") + ": " + user);
  }

  public static OmeaException waitingForFreeCallTimeout() {
    return new OmeaException(bundle.getString("waitingForFreeCallTimeout"));
  }

  /**
   * MessageFormat fills argument 0 with the actual count and argument 1 with the limit, and both
   * numbers are also stored on the exception.
   */
  public static OmeaException tooManyObjects(int realNumber, int maxAllowed) {
    return new TooManyObjectsException(
        MessageFormat.format(bundle.getString("tooManyObjects"),
                             new Object[] {new Integer(realNumber),
                                           new Integer(maxAllowed)}), realNumber, maxAllowed);
  }

  /**
   * Follows getCause while the cause is itself an OmeaException and returns the deepest one in
   * that run; e.g. A caused by B, which is caused by an IOException, returns B. A cause that is
   * not an OmeaException ends the walk.
   */
  public static Throwable firstOmeaCause(OmeaException problem) {
    return problem.getCause() instanceof OmeaException ? firstOmeaCause((OmeaException) problem.getCause()) : problem;
  }
}

/*
 * Base checked exception of the framework, built from a message or a cause.
 */
package torn.omea.framework.errors;

public class OmeaException extends Exception {
  static final long serialVersionUID = 3815247720453071861L;

  public OmeaException(String message) {
    super(message);
  }

  public OmeaException(Throwable cause) {
    super(cause);
  }
}

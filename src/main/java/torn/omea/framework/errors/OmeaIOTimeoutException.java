package torn.omea.framework.errors;

/**
 * Nothing arrived from the remote end within the listen timeout.
 */
public class OmeaIOTimeoutException extends OmeaIOException {
  static final long serialVersionUID = 5170432718858120404L;

  public OmeaIOTimeoutException(Throwable cause) {
    super(cause);
  }
}

package torn.omea.framework.errors;

/**
 * Failure of the communication with the remote end.
 */
public class OmeaIOException extends OmeaException {
  static final long serialVersionUID = -2270339512395547193L;

  public OmeaIOException(String message) {
    super(message);
  }

  public OmeaIOException(Throwable cause) {
    super(cause);
  }
}

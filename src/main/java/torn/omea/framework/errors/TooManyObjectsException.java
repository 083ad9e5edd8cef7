/*
 * Checked exception for a result over a limit. It keeps both counts: the actual number of objects
 * and the maximum allowed.
 */
package torn.omea.framework.errors;

public class TooManyObjectsException extends OmeaException {
  static final long serialVersionUID = -4030129186127788862L;

  private final int realNumber;
  private final int maxAllowed;

  public TooManyObjectsException(String message, int realNumber, int maxAllowed) {
    super(message);
    this.realNumber = realNumber;
    this.maxAllowed = maxAllowed;
  }

  public int getRealNumber() {
    return realNumber;
  }

  public int getMaxAllowed() {
    return maxAllowed;
  }
}

/*
 * Checked exception for an object that does not exist. It keeps the id given to it next to the
 * message.
 */
package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

public class OmeaObjectDoesNotExistException extends OmeaException {
  static final long serialVersionUID = -6722013357744580364L;

  private final OmeaObjectId id;

  public OmeaObjectDoesNotExistException(String message, OmeaObjectId id) {
    super(message);
    this.id = id;
  }

  public OmeaObjectId getObjectId() {
    return id;
  }
}

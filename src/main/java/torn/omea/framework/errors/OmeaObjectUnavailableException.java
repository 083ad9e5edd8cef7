package torn.omea.framework.errors;

import torn.omea.framework.core.OmeaObjectId;

/**
 * The object is not in the cache of the context.
 */
public class OmeaObjectUnavailableException extends OmeaException {
  static final long serialVersionUID = 1457736829115090146L;

  private final OmeaObjectId id;

  public OmeaObjectUnavailableException(OmeaObjectId id) {
    super("Object not cached: " + id);
    this.id = id;
  }

  public OmeaObjectId getObjectId() {
    return id;
  }
}

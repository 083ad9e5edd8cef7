/*
 * Treats the objects held in one pool as a space of ids; an id is valid only if it is an
 * OmeaObjectId contained in that pool.
 */
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public final class OmeaPoolSpace implements ObjectSpace {

  private final OmeaPool pool;

//------------------------------------------------------------------------------

  public OmeaPoolSpace(OmeaPool pool) {
    this.pool = pool;
  }

//------------------------------------------------------------------------------

  public OmeaPool getPool() {
    return pool;
  }

//------------------------------------------------------------------------------

  public boolean isValid(Object id) {
    return (id instanceof OmeaObjectId) && pool.contains((OmeaObjectId)id);
  }

  public Class commonClass() {
    return OmeaObjectId.class;
  }

//------------------------------------------------------------------------------

  public boolean equals(Object o) {
    // Equality follows the pool, so two spaces that wrap the same pool are equal, and hashCode
    // delegates to the pool to match.
    return (o instanceof OmeaPoolSpace) &&
      pool.equals(((OmeaPoolSpace)o).pool);
  }

  public int hashCode() {
    return pool.hashCode();
  }

}

/*
 * Base for set models of Omea object ids drawn from one pool: the object space is built from that
 * pool, subclasses supply the actual ids through createObjects, and resetAll tells listeners the
 * whole content changed.
 */
package torn.omea.framework.models;

import java.util.Set;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.AbstractObjectSetModel;
import torn.omea.gui.models.Spaces;

public abstract class OmeaObjectSetModel extends AbstractObjectSetModel<OmeaObjectId> {

  protected final OmeaContext context;
  
  public OmeaContext getContext() {
    return this.context;
  }

  public OmeaPool getPool() {
    // The cast relies on the space given to the super constructor, which Spaces.omeaPool builds
    // from the pool.
    return ((OmeaPoolSpace) getSpace()).getPool();
  }

  protected OmeaObjectSetModel(OmeaContext context, OmeaPool pool) {
    super(Spaces.omeaPool(pool));
    this.context = context;
  }

  @Override
  protected abstract Set<OmeaObjectId> createObjects();

  public void resetAll() {
    super.fireContentChanged();
  }

  protected boolean loaded = true;

}

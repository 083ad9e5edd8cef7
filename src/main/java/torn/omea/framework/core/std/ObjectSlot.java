package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaPool;

/**
 * One named slot of a standard pool.
 */
abstract class ObjectSlot {

    public abstract OmeaPool getPool();

    public abstract String getSlot();

    public abstract boolean isReadonly();

}

package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Reference slot of an object, pointing to an object of the referenced pool.
 */
abstract class ObjectReference extends ObjectSlot {
    
    public abstract OmeaPool getRefencedPool();

    public abstract OmeaObjectId getReference(OmeaObject object);

    /**
     * May throw OmeaException. The read only internal slots of PairPool always throw it.
     */
    public abstract void setReference(OmeaObject object, OmeaObjectId target) throws OmeaException;
    
}

package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;

/**
 * Attribute slot of an object; its value is a plain value object, not an OmeaObject.
 */
abstract class ObjectAttribute extends ObjectSlot {

    /**
     * Class that values stored in this slot are expected to have.
     */
    public abstract Class getAttributeClass();

    public abstract Object getValue(OmeaObject object);

    public abstract void setValue(OmeaObject object, Object value);
    
}

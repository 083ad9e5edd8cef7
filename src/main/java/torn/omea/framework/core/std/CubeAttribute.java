/*
 * Attribute handler that stores one slot's value in a single cell of a CubeObject's cubeData
 * array. It takes its cell index from the pool's getExclusiveCubeSlot once, at construction.
 * getValue and setValue cast the object to CubeObject, so the handler works only with objects of
 * that class.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;

class CubeAttribute extends ObjectAttribute implements Serializable
{
	static final long serialVersionUID = -3634632471375693940L;

	private final StandardPool pool;

	private final String slot;

	private final Class clazz;

	private final boolean readonly;

	private final int slotIndex;

	public CubeAttribute(StandardPool pool, String slot, Class clazz, boolean readonly)
	{
		this.pool = pool;
		this.slot = slot;
		this.clazz = clazz;
		this.readonly = readonly;
		this.slotIndex = pool.getExclusiveCubeSlot();
	}

	public Object getValue(OmeaObject object)
	{
		return ((CubeObject) object).getCubeData(slotIndex);
	}

	/**
	 * Goes through setCubeData, which also notifies the owning editable context, if there is one.
	 */
	public void setValue(OmeaObject object, Object value)
	{
		((CubeObject) object).setCubeData(slotIndex, value);
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public String getSlot()
	{
		return slot;
	}

	public boolean isReadonly()
	{
		return readonly;
	}

	public Class getAttributeClass()
	{
		return clazz;
	}
}

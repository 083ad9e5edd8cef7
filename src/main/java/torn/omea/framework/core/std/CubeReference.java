/*
 * Reference handler that stores the target id of one slot in a single cell of a CubeObject's
 * cubeData array. It records the pool the target must belong to and a read-only flag, and takes
 * its cell index from the pool once, at construction.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

class CubeReference extends ObjectReference
{
	private final StandardPool pool;

	private final String slot;

	private final StandardPool target;

	private final boolean readonly;

	private final int slotIndex;

	public CubeReference(StandardPool pool, String slot, StandardPool target, boolean readonly)
	{
		this.pool = pool;
		this.slot = slot;
		this.target = target;
		this.readonly = readonly;
		this.slotIndex = pool.getExclusiveCubeSlot();
	}

	public OmeaObjectId getReference(OmeaObject object)
	{
		// Casts the cell back to OmeaObjectId. A cell that was never set is null.
		return (OmeaObjectId) ((CubeObject) object).getCubeData(slotIndex);
	}

	public void setReference(OmeaObject object, OmeaObjectId target)
	{
		((CubeObject) object).setCubeData(slotIndex, target);
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	public OmeaPool getRefencedPool()
	{
		return target;
	}

	public boolean isReadonly()
	{
		return readonly;
	}

	public String getSlot()
	{
		return slot;
	}
}

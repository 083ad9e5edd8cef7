/*
 * Object whose attribute and reference values sit in one Object array, with each cell owned by a
 * CubeAttribute or CubeReference handler that the StandardPool returns for a slot name. A master
 * version has no owner, and Boolean attributes start as false. An editable copy is made from a
 * locked version, gets an array of the same size, copies the cells and reports every cell write to
 * its owning EditableContext. The pair permanent/wasPermanent records deletion or creation in the
 * copy, as the field comments describe.
 */
package torn.omea.framework.core.std;

import java.io.Serializable;
import java.util.Iterator;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

class CubeObject implements OmeaObject, Serializable
{
	static final long serialVersionUID = -3080977833605284057L;

	// keeps track if object physically exists in persitent store
	// permanent == wasPermanent -> unchanged
	// permanent != wasPermanent -> contains uncommited changes
	private boolean wasPermanent = true;

	// keeps track if object logically exists in modified context
	private boolean permanent = true;

	private boolean editable = true;

	private final transient EditableContext owner;

	protected final OmeaObjectId id;

	/**
	 * One cell per cube slot of the pool, indexed by each handler's slotIndex. It is null when the
	 * pool reports zero cube slots.
	 */
	private Object[] cubeData;

	/**
	 * Returns true so it can be used inside assert, which means the check runs only when
	 * assertions are enabled.
	 */
	private synchronized boolean canWrite() throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		return true;
	}

	private synchronized boolean canWriteReadonly(String slot) throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		if (owner != null) throw new OmeaException("Cannot change read only slot: " + slot);
		return true;
	}

	public synchronized void lock()
	{
		editable = false;
	}

	public synchronized void makeTransitory() throws OmeaException
	{
		assert canWrite();
		// Runs whether or not assertions are enabled, so deleting an object that is already
		// deleted always fails.
		if (!permanent) throw new OmeaException("Cannot change deleted objects");
		permanent = false;
		fireChanged();
	}

	public synchronized void makePermanent() throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		if (permanent) throw new OmeaException("Cannot create existing object");
		permanent = true;
		fireChanged();
	}

	public CubeObject(OmeaObjectId master, boolean exists)
	{
		this(master, null, exists);
	}

	/**
	 * The pattern must be locked. wasPermanent takes the pattern's current permanent value, so the
	 * copy starts with no changes. The delegated constructor sizes cubeData from the pool's
	 * current count, and that many cells are copied, so the pattern's array must be at least as
	 * long.
	 */
	private CubeObject(CubeObject pattern, EditableContext owner) throws OmeaException
	{
		this(pattern.getId(), owner, pattern.permanent);
		if (pattern.editable) throw new OmeaException("Cannot clone temporary object version");
		this.wasPermanent = pattern.permanent;
		if(cubeData != null) System.arraycopy(pattern.cubeData, 0, cubeData, 0, cubeData.length);
	}

	private CubeObject(OmeaObjectId master, EditableContext owner, boolean exists)
	{
		this.id = master;
		this.owner = owner;
		this.permanent = exists;

		// For example, a pool with 3 cube slots gives new Object[3], indexed 0 to 2.
		int cubeSlotCount = ((StandardPool) getPool()).getAllCubeSlotCount();
		this.cubeData = cubeSlotCount > 0 ? new Object[cubeSlotCount] : null;

		// fresh master objects start with Boolean attributes set to false
		if (owner == null)
		{
			// Writes go through setCubeData, whose change event does nothing here because owner is
			// null.
			for (Iterator slots = getPool().getSlotCollection().iterator(); slots.hasNext();)
			{
				String slot = (String) slots.next();
				if (getPool().isAttribute(slot))
				{
					ObjectAttribute handler = ((StandardPool) getPool()).getAttributeHandler(slot);
					if (handler.getAttributeClass() == Boolean.class) handler.setValue(this, Boolean.FALSE);
				}
			}
		}

	}

	public OmeaObjectId getId()
	{
		return id;
	}

	public OmeaPool getPool()
	{
		return id.getPool();
	}

	public synchronized boolean isPermanent()
	{
		return permanent;
	}

	public synchronized boolean wasPermanent()
	{
		return wasPermanent;
	}

	/**
	 * Looks up the pool's handler for the slot and lets it read the value. Cube handlers read the
	 * array cell.
	 */
	public synchronized Object getAttribute(String slot)
	{
		return ((StandardPool) getPool()).getAttributeHandler(slot).getValue(this);
	}

	public synchronized void setAttribute(String slot, Object attribute) throws OmeaException
	{
		// Read-only slots need canWriteReadonly, which rejects any copy owned by an editable
		// context. The permission check and the type check below run only with assertions enabled.
		assert (getPool().isSlotReadonly(slot) ? canWriteReadonly(slot) : canWrite());
		assert (attribute == null || getPool().getAttributeClass(slot).isInstance(attribute)) : "Illegal value for slot (slot: " + slot + ", value: " + attribute + ')';

		((StandardPool) getPool()).getAttributeHandler(slot).setValue(this, attribute);
	}

	public OmeaObjectId getReference(String slot)
	{
		return ((StandardPool) getPool()).getReferenceHandler(slot).getReference(this);
	}

	public void setReference(String slot, OmeaObjectId object) throws OmeaException
	{
		assert (getPool().isSlotReadonly(slot) ? canWriteReadonly(slot) : canWrite());
		// A null value is allowed and clears the reference. Any other id must belong to the slot's
		// referenced pool.
		assert (object == null || getPool().getReferencedPool(slot).contains(object));

		((StandardPool) getPool()).getReferenceHandler(slot).setReference(this, object);
	}

	/**
	 * index must be below the array length. If the pool has zero cube slots, cubeData is null and
	 * any call throws NullPointerException.
	 */
	Object getCubeData(int index)
	{
		return cubeData[index];
	}

	void setCubeData(int index, Object value)
	{
		// Every write sends a change event to the owner, including writes that store an unchanged
		// value.
		cubeData[index] = value;
		fireChanged();
	}

	private void fireChanged()
	{
		if (owner != null) owner.notifyObjectChanged(this);
	}

	public OmeaObject getEditableCopy(EditableContext owner) throws OmeaException
	{
		return new CubeObject(this, owner);
	}
}

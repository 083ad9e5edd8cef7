/*
 * Object whose slots are JavaBean properties of a subclass, reached by reflection. A master
 * version has no owner. getEditableCopy, called on a locked version, makes a copy owned by an
 * EditableContext, and that copy reports changes to its owner through fireChanged. The pair
 * exists/existed records whether the object is deleted or created in the copy compared with where
 * it started. Getter and setter Methods are resolved once for each concrete class and slot, then
 * cached in static maps shared by all instances of that class.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.utils.ReflectionUtils;

public class BeanObject implements OmeaObject, Serializable
{
	static final long serialVersionUID = -1902227007327300011L;

	/**
	 * Maps each concrete class to its own map from slot name to Method. Instances keep a reference
	 * to their class's map in getters and setters.
	 */
	private static final HashMap allClassGetters = new HashMap();

	private static final HashMap allClassSetters = new HashMap();

	// keeps track if object physically exists in persitent store
	// exists == existed -> unchanged
	// exists != existed -> contains uncommited changes
	private boolean existed = true;

	// keeps track if object logically exists in modified context
	private boolean exists = true;

	private boolean editable = true;

	/**
	 * Null for master versions and set for editable copies, which send change events to it. Being
	 * transient, it is null again after deserialization.
	 */
	private final transient EditableContext owner;
	
	protected final OmeaObjectId id;

	private transient HashMap getters;

	private transient HashMap setters;

	/**
	 * Returns true so it can be used as an assert condition. Because of that, these checks run
	 * only when assertions are enabled.
	 */
	protected synchronized boolean canWrite() throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		if (!exists) throw new OmeaException("Cannot change deleted objects");
		return true;
	}

	/**
	 * Stricter than canWrite: it also rejects any version owned by an editable context, so
	 * read-only slots can only be written on master versions.
	 */
	protected synchronized boolean canWriteReadonly() throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		if (!exists) throw new OmeaException("Cannot change deleted objects");
		if (owner != null) throw new OmeaException("Cannot change read only slots");
		return true;
	}

	protected synchronized boolean canRead() throws OmeaException
	{
		return true;
	}

	public synchronized void lock()
	{
		// Freezes this version. getEditableCopy needs the source to be locked before it can copy
		// it.
		editable = false;
	}

	public synchronized void makeTransitory() throws OmeaException
	{
		assert canWrite();
		exists = false;
		fireChanged();
	}

	/**
	 * Undoes a deletion or creates a new object. It is rejected if the object already exists, so
	 * calling it twice in a row fails the second time.
	 */
	public synchronized void makePermanent() throws OmeaException
	{
		if (!editable) throw new OmeaException("Cannot change read only versions");
		if (exists) throw new OmeaException("Cannot create existing object");
		exists = true;
		fireChanged();
	}

	public BeanObject(OmeaObjectId master, boolean exists)
	{
		this(master, null, exists);
	}

	/**
	 * The pattern must be locked. existed is taken from the pattern's current exists, so the copy
	 * starts with no changes: a locked pattern with exists=false gives a copy with exists=false
	 * and existed=false.
	 */
	protected BeanObject(BeanObject pattern, EditableContext owner) throws OmeaException
	{
		this(pattern.getId(), owner, pattern.exists);
		if (pattern.editable) throw new OmeaException("Cannot clone temporary object version");
		this.existed = pattern.exists;
	}

	/**
	 * Finds or creates the getter and setter caches for the runtime class while holding the shared
	 * map's lock, so every subclass gets its own caches.
	 */
	private BeanObject(OmeaObjectId master, EditableContext owner, boolean exists)
	{
		this.id = master;
		this.owner = owner;
		this.exists = exists;

		HashMap temporary;
		Class clazz = getClass();

		synchronized (allClassGetters)
		{
			if ((temporary = (HashMap) allClassGetters.get(clazz)) == null) allClassGetters.put(clazz, (temporary = new HashMap()));
		}
		getters = temporary;

		synchronized (allClassSetters)
		{
			if ((temporary = (HashMap) allClassSetters.get(clazz)) == null) allClassSetters.put(clazz, (temporary = new HashMap()));
		}
		setters = temporary;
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
		return exists;
	}

	public synchronized boolean wasPermanent()
	{
		return existed;
	}

	/**
	 * Reconnects the transient caches after deserialization, in the same way as the constructor.
	 * owner stays null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		HashMap temporary;
		Class clazz = getClass();

		synchronized (allClassGetters)
		{
			if ((temporary = (HashMap) allClassGetters.get(clazz)) == null) allClassGetters
					.put(clazz, (temporary = new HashMap()));
		}
		getters = temporary;

		synchronized (allClassSetters)
		{
			if ((temporary = (HashMap) allClassSetters.get(clazz)) == null) allClassSetters
					.put(clazz, (temporary = new HashMap()));
		}
		setters = temporary;
	}

	/**
	 * On first use of a slot, ReflectionUtils resolves the getter using the pool's declared
	 * attribute class, and the result is cached. The lock is the per-class map, so it serializes
	 * reads across every instance of the class.
	 */
	public Object getAttribute(String slot)
	{
		Object o;

		synchronized (getters)
		{
			Method getter = (Method) getters.get(slot);
			if (getter == null)
			{
				getter = ReflectionUtils.getGetter(getClass(), slot, id.getPool().getAttributeClass(slot));
				getters.put(slot, getter);
			}

			o = ReflectionUtils.invoke(getter, this, null);
		}

		return o;
	}

	public void setAttribute(String slot, Object attribute) throws OmeaException
	{
		assert canWrite();

		synchronized (setters)
		{
			Method setter = (Method) setters.get(slot);
			if (setter == null)
			{
				setter = ReflectionUtils.getSetter(getClass(), slot, id.getPool().getAttributeClass(slot));
				setters.put(slot, setter);
			}
			ReflectionUtils.invoke(setter, this, new Object[]
			{
				attribute
			});
		}
	}

	/**
	 * Shares the getters cache with getAttribute and is keyed only by slot name, so the method
	 * cached for a slot is whichever one was resolved first.
	 */
	public OmeaObjectId getReference(String slot)
	{
		OmeaObjectId id;

		synchronized (getters)
		{
			Method getter = (Method) getters.get(slot);
			if (getter == null)
			{
				getter = ReflectionUtils.getGetter(getClass(), slot, OmeaObjectId.class);
				getters.put(slot, getter);
			}

			id = (OmeaObjectId) ReflectionUtils.invoke(getter, this, null);
		}

		return id;
	}

	/**
	 * Resolves the setter with OmeaObjectId as the parameter type, while setAttribute uses the
	 * pool's attribute class. Both share the setters cache, keyed by slot name.
	 */
	public void setReference(String slot, OmeaObjectId object) throws OmeaException
	{
		assert canWrite();

		synchronized (setters)
		{			
			Method setter = (Method) setters.get(slot);
			if (setter == null)
			{
				setter = ReflectionUtils.getSetter(getClass(), slot, OmeaObjectId.class);
				setters.put(slot, setter);
			}

			ReflectionUtils.invoke(setter, this, new Object[]
			{
				object
			});
		}
	}

	/**
	 * Does nothing for master versions, since they have no owner.
	 */
	protected void fireChanged()
	{
		if (owner != null) owner.notifyObjectChanged(this);
	}

	public OmeaObject getEditableCopy(EditableContext owner) throws OmeaException
	{
		return new BeanObject(this, owner);
	}
}

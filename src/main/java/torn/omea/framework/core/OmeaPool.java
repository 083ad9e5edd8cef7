/*
 * Describes a pool of objects: its metadata and id, which ids belong to it, the slots it defines
 * as typed attributes or as references to other pools, read-only flags, a default ordering and a
 * factory.
 */
package torn.omea.framework.core;

import java.util.Collection;
import java.util.Comparator;

import torn.omea.framework.meta.ContextMetaData;

public interface OmeaPool
{
	ContextMetaData getMetaData();

	String getId();

	boolean contains(OmeaObjectId id);

	boolean isAttribute(String slot);

	Class getAttributeClass(String slot);

	boolean isReference(String slot);

	OmeaPool getReferencedPool(String slot);

	boolean isSlotReadonly(String slot);

	Collection getSlotCollection();
	
	Comparator getDefaultComparator();

	OmeaObjectFactory getFactory();
}

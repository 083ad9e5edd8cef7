/*
 * Orders the changed objects of a transaction for writing. Only objects that are or were permanent
 * are kept. For each position it then picks the first remaining object that needs no other
 * remaining object written before it, and moves that object forward. mustUpdateObjectAfterAnother
 * supplies this dependency test from the objects' reference slots.
 */
package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Sorts objects in collection so that changed objects can safely be persisted transactionally to the datastore.
 * The rule is: referenced objects which are being created must be persisted before the referencing objects.
 */
public class ObjectsForUpdateSorter {
    public static List getSortedObjectsToUpdate(Collection allObjects) {
        ArrayList list = new ArrayList(allObjects.size());
        for (Iterator i = allObjects.iterator(); i.hasNext();) {
            OmeaObject object = (OmeaObject) i.next();
            if (object.isPermanent() || object.wasPermanent()) list.add(object);
        }

        // Position i is filled by scanning j from i. If every candidate still depends on another
        // remaining object, as in a reference cycle, nothing moves. Example: in [A, B], permanent
        // A references B, which was not permanent. j=0 fails because A must follow B, and j=1
        // passes, so B moves to the front, giving [B, A].
        for (int i = 0; i < list.size(); i++) {
            next: for (int j = i; j < list.size(); j++) {
                for (int k = i; k < list.size(); k++)
                    if (k != j && mustUpdateObjectAfterAnother((OmeaObject)list.get(j), (OmeaObject)list.get(k))) continue next;
                list.add(i, list.remove(j));
                break;
            }
        }

        return list;
    }

    public static boolean mustUpdateObjectAfterAnother(OmeaObject object, OmeaObject another) {
        // An object that is not permanent now never has to wait for another.
        if (!object.isPermanent()) return false;
        OmeaPool pool = object.getId().getPool();
        for (Iterator i = pool.getSlotCollection().iterator(); i.hasNext();) {
            String slot = (String) i.next();
            if (!pool.isReference(slot)) continue;
            OmeaObjectId anotherId = object.getReference(slot);
            // Only a target that was not permanent before counts; a target that is already stored
            // can be referenced in any order.
            if (anotherId != null && anotherId.equals(another.getId()) && !another.wasPermanent()) return true;
        }
        return false;
    }
}

/*
 * Defines a pool whose ids are pairs of one id from a left pool and one from a right pool. Two
 * comparators order ids left-first or right-first, each delegating to the part pools' default
 * comparators; they are created on first request and cached, and the left-first one is the
 * default. Internal reference slots expose the left or right part of an object's id as read-only
 * reference slots and record their slot names. Transient pools and slot names are copied in
 * readObject from the pool registered in the metadata, while the comparators start as null and are
 * rebuilt on demand.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Pool of objects identified by a pair of objects, one from a left and one from a right pool.
 */
public class PairPool extends StandardPool {

    static final long serialVersionUID = 2019947160952449164L;

    private transient OmeaPool leftPool;
    private transient OmeaPool rightPool;
    private transient String leftSlot;
    private transient String rightSlot;
    /**
     * Null until first requested; after deserialization they are null again, so the getters
     * recreate them.
     */
    private transient Comparator sortByLeft = null;
    private transient Comparator sortByRight = null;

    public OmeaPool getLeftPool() {
        return leftPool;
    }

    public OmeaPool getRightPool() {
        return rightPool;
    }

    public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
        // Membership checks run only with assertions enabled; otherwise any pair of ids is
        // wrapped.
        assert leftPool.contains(left);
        assert rightPool.contains(right);
        return new Id(this, left, right);
    }

    public PairPool(ContextMetaData metadata, String id, OmeaPool leftPool, OmeaPool rightPool) {
       this(metadata, id, null, leftPool, rightPool);
    }

    public PairPool(ContextMetaData metadata, String id, OmeaObjectFactory factory, OmeaPool leftPool, OmeaPool rightPool) {
       super(metadata, id, factory);
       this.leftPool = leftPool;
       this.rightPool = rightPool;
    }

    public String getLeftSlot() {
        return leftSlot;
    }

    public String getRightSlot() {
        return rightSlot;
    }

    /**
     * Records the name for getLeftSlot and registers a read-only slot resolving to the id's left
     * part; a second call replaces the recorded name while the earlier slot stays in the slot map.
     */
    public void addInternalLeftReference(String slot) {
        leftSlot = slot;
        addSlot(new InternalReference(slot, true));
    }

    public void addInternalRightReference(String slot) {
        rightSlot = slot;
        addSlot(new InternalReference(slot, false));
    }

    public Comparator getDefaultComparator() {
        return getSortByLeftComparator();
    }

    /**
     * Creates the comparator on the first call and returns the same instance afterwards.
     */
    public Comparator getSortByLeftComparator() {
        if (sortByLeft == null) {
            sortByLeft = new SortByLeftComparator();
        }
        return sortByLeft;
    }
    
    public Comparator getSortByRightComparator() {
        if (sortByRight == null) {
            sortByRight = new SortByRightComparator();
        }
        return sortByRight;
    }

    /**
     * Orders ids right part first; the left part only breaks ties.
     */
    private class SortByRightComparator implements Comparator {
 
        public int compare(Object o1, Object o2) {
            return compare((Id)o1, (Id)o2);
        }
    
        public int compare(Id id1, Id id2) {
           int result;
           
           // For example, ids whose right parts differ are ordered by the right pool's comparator
           // alone; with equal right parts the left pool's comparator decides.
           result = rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
           if (result != 0) {
              return result;
           }
           return leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
        }

    }

    private class SortByLeftComparator implements Comparator {
 
        public int compare(Object o1, Object o2) {
            return compare((Id)o1, (Id)o2);
        }
    
        public int compare(Id id1, Id id2) {
           int result;
           
           // Mirror of the right-first order: left parts decide, and equal left parts fall through
           // to the right pool's comparator.
           result = leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
           if (result != 0) {
              return result;
           }
           return rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
        }

    }

    /**
     * Read only slot exposing the left or right part of the object id.
     */
    private class InternalReference extends ObjectReference {
        
        /**
         * Slot name reported by getSlot and used in the read-only error message.
         */
        private final String slot;
        /**
         * True selects the left part of the id and the left pool; false selects the right ones.
         */
        private final boolean left;
        
        public InternalReference(String slot, boolean left) {
            this.slot = slot;
            this.left = left;
        }
        
        public OmeaPool getRefencedPool() {
            return left ? leftPool : rightPool;
        }

        public OmeaObjectId getReference(OmeaObject object) {
            // The cast requires every object in this pool to carry a PairPool.Id.
            Id id = (Id)object.getId();
            return left ? id.getLeft() : id.getRight();
        }

        /**
         * Always fails, matching isReadonly returning true; the value lives in the immutable id,
         * not in the object.
         */
        public void setReference(OmeaObject object, OmeaObjectId target) throws OmeaException {
            throw new OmeaException("Cannot change read only slot: " + slot);
        }
 
        public OmeaPool getPool() {
            // Returns the enclosing pool, which satisfies the assertion in addSlot that a slot
            // belongs to the pool it is added to.
            return PairPool.this;
        }

        public String getSlot() {
            return slot;
        }
        
        public boolean isReadonly() {
            return true;
        }
        
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the transient pools and slot names; the comparators are left null and rebuilt
        // lazily by their getters.
        in.defaultReadObject();
        // transient state is taken over from the pool registered in the metadata
        PairPool pool = (PairPool)getMetaData().getPool(id);
        leftSlot = pool.leftSlot;
        rightSlot = pool.rightSlot;
        leftPool = pool.leftPool;
        rightPool = pool.rightPool;
    }
    
    /**
     * Static, so an Id holds no enclosing pool instance; its pool is the one passed to the
     * constructor.
     */
    public static class Id extends AbstractObjectId {
    
        static final long serialVersionUID = -4545435417813847090L;

        private final OmeaObjectId left;
        private final OmeaObjectId right;
        
        public PairPool getPairPool() {
            return (PairPool)pool;
        }
        
        public OmeaPool getLeftPool() {
            // Taken from the left id itself, not from this pool's leftPool field.
            return left.getPool();
        }

        public OmeaPool getRightPool() {
            return right.getPool();
        }

        public OmeaObjectId getLeft() {
            return left;
        }
        
        public OmeaObjectId getRight() {
            return right;
        }
    
        public Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
            super(pool);
            this.right = right;
            this.left = left;
        }
        
        public int hashCode() {
            // Combines the same three parts equals compares; a null left or right id throws
            // NullPointerException.
            return pool.hashCode() + left.hashCode() + right.hashCode();
        }
        
        public boolean equals(Object obj) {
            if (!( obj instanceof Id)) {
               return false;
            }
            Id _obj = (Id)obj;
            // Ids of different pools are never equal, even with equal left and right parts.
            if (!pool.equals(_obj.getPool())) {
                return false;
            }
            return left.equals(_obj.left) && right.equals(_obj.right);
        }
        
    }

}

/*
 * Defines a pool whose object ids pair an owner id from another pool with a key, and orders those
 * ids by owner first, then by key. getObjectId builds ListObjectId values bound to this pool, and
 * the pool itself is its default comparator: owners are compared with the owner pool's default
 * comparator and keys through Comparable. The owner pool and key class are transient, so
 * readObject copies them from the pool registered under the same id in the metadata. That pool
 * must already be registered before a serialized copy is read.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Pool of objects identified by an owner object from another pool and a key.
 * Objects are ordered by owner first, then by key.
 */
public class ListPool extends StandardPool implements Comparator {

    static final long serialVersionUID = -3775104941991880908L;

    /**
     * Transient like keyClass; it is not written out but restored in readObject from the
     * registered pool.
     */
    private transient OmeaPool ownerPool;
    private transient Class keyClass;
    
    /**
     * Class of objects which are used as keys of this pool
     */
    public Class getKeyClass() {
        return keyClass;
    }

    /**
     * Pool containing the owners of the objects of this pool
     */
    public OmeaPool getOwnerPool() {
       return ownerPool;
    }

    public final OmeaObjectId getObjectId(OmeaObjectId owner, Object key) {
       // Both assertions run only when assertions are enabled; otherwise any owner and key are
       // wrapped as given.
       assert ownerPool.contains(owner);
       assert keyClass.isInstance(key);
       return new ListObjectId(this, owner, key);
    }

    public ListPool(ContextMetaData metadata, String id, OmeaPool ownerPool, Class keyClass) {
       this(metadata, id, null, ownerPool, keyClass);
    }

    public ListPool(ContextMetaData metadata, String id, OmeaObjectFactory factory, OmeaPool ownerPool, Class keyClass) {
       super(metadata, id, factory);
       this.ownerPool = ownerPool;
       this.keyClass = keyClass;
    }

    public Comparator getDefaultComparator() {
       return this;
    }

    /**
     * Comparator entry point; the casts mean any argument that is not a ListObjectId throws
     * ClassCastException.
     */
    public int compare(Object o1, Object o2) {
       return compare((ListObjectId)o1, (ListObjectId)o2);
    }
    
    public int compare(ListObjectId id1, ListObjectId id2) {
       int result;
       
       // Delegating to the owner pool keeps owner order identical to that pool's own order; only a
       // tie, result 0, falls through to the key comparison.
       result = ownerPool.getDefaultComparator().compare(id1.getOwner(), id2.getOwner());
       if (result != 0) {
          return result;
       }
       // Keys must be mutually Comparable; for example two Integer keys 3 and 7 under one owner
       // give a negative result, so key 3 sorts first.
       return ((Comparable)id1.getKey()).compareTo(id2.getKey());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
       // Reads the non-transient fields, including id, which the metadata lookup below needs.
       in.defaultReadObject();
       // transient state is taken over from the pool registered in the metadata
       ListPool pool = (ListPool)getMetaData().getPool(id);
       keyClass = pool.keyClass;
       ownerPool = pool.ownerPool;
    }

    /**
     * Being a non-static inner class, every ListObjectId also holds a reference to an enclosing
     * ListPool besides the pool passed to its constructor.
     */
    public class ListObjectId extends AbstractObjectId {
    
        static final long serialVersionUID = 2223362857148097342L;
    
        private final OmeaObjectId owner;
        private final Object key;
        
        public ListPool getListPool() {
            return (ListPool)pool;
        }
        
        public OmeaPool getOwnerPool() {
            return owner.getPool();
        }

        public OmeaObjectId getOwner() {
            return owner;
        }
        
        public Object getKey() {
            return key;
        }
    
        public ListObjectId(ListPool pool, OmeaObjectId owner, Object key) {
            super(pool);
            this.key = key;
            this.owner = owner;
        }
        
        public int hashCode() {
            // Sums the hashes of the same three parts that equals compares, so equal ids hash
            // alike; a null owner or key throws NullPointerException here.
            return pool.hashCode() + owner.hashCode() + key.hashCode();
        }
        
        public boolean equals(Object obj) {
            if (!( obj instanceof ListObjectId)) {
               return false;
            }
            ListObjectId _obj = (ListObjectId)obj;
            // Ids from different pools are never equal, even with the same owner and key.
            if (!pool.equals(_obj.getPool())) {
                return false;
            }
            return owner.equals(_obj.owner) && key.equals(_obj.key);
        }
        
    }

}

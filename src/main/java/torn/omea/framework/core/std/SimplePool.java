/*
 * Defines a pool whose ids wrap a single key. The pool is its own default comparator, ordering ids
 * by their keys through Comparable. The key class is transient and is copied in readObject from
 * the pool registered under the same id in the metadata.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Pool of objects identified by a single comparable key.
 */
public class SimplePool extends StandardPool implements Comparator {

    static final long serialVersionUID = -3775104941991880908L;

    private transient Class keyClass;
    
    /**
     * Class of objects which are used as keys of this pool
     */
    public Class getKeyClass() {
        return keyClass;
    }

    public final OmeaObjectId getObjectId(Object key) {
       // Checked only with assertions enabled; otherwise any key is wrapped.
       assert keyClass.isInstance(key);
       return new Id(this, key);
    }

    public SimplePool(ContextMetaData metadata, String id, Class keyClass) {
       this(metadata, id, null, keyClass);
    }

    public SimplePool(ContextMetaData metadata, String id, OmeaObjectFactory customFactory, Class keyClass) {
       super(metadata, id, customFactory);
       this.keyClass = keyClass;
    }

    public Comparator getDefaultComparator() {
       return this;
    }

    public int compare(Object o1, Object o2) {
       return compare((Id)o1, (Id)o2);
    }
    
    public int compare(Id id1, Id id2) {
       // Keys must be mutually Comparable; for String keys "a" and "b" the result is negative, and
       // a non-Comparable key throws ClassCastException.
       return ((Comparable)id1.getKey()).compareTo(id2.getKey());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
       // Reads id first, since the metadata lookup below depends on it.
       in.defaultReadObject();
       // transient state is taken over from the pool registered in the metadata
       SimplePool pool = (SimplePool)getMetaData().getPool(id);
       keyClass = pool.keyClass;
    }
    
    /**
     * The constructor accepts any StandardPool, but compare above casts to this Id and its keys to
     * Comparable.
     */
    public static class Id extends AbstractObjectId {
    
        static final long serialVersionUID = 2223362857148097342L;
    
        private final Object key;
        
        public StandardPool getSimplePool() {
            return (StandardPool)pool;
        }
        
        public Object getKey() {
            return key;
        }
    
        public Id(StandardPool pool, Object key) {
            super(pool);
            this.key = key;
        }
        
        public int hashCode() {
            // Sums the pool and key hashes, consistent with equals; a null key throws
            // NullPointerException.
            return pool.hashCode() + key.hashCode();
        }
        
        public boolean equals(Object obj) {
            if (!( obj instanceof Id)) {
               return false;
            }
            Id _obj = (Id)obj;
            // Equal keys in different pools do not make equal ids.
            if (!pool.equals(_obj.getPool())) {
                return false;
            }
            return key.equals(_obj.key);
        }
        
    }

}

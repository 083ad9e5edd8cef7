/*
 * Holds a named set of pools, keyed by each pool's own id, and keeps a static registry of every
 * instance by its context id. Construction registers the instance at once; each create method
 * builds a pool bound to this metadata, stores it, and returns it. Equality and hashing use the id
 * alone. Because the pool map is transient, deserialization goes through readResolve, which swaps
 * the read copy for the instance already registered under the same id.
 */
package torn.omea.framework.meta;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.ListPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class StandardContextMetaData implements ContextMetaData, Serializable {

  static final long serialVersionUID = 2757979236569243727L;

  protected StandardContextMetaData(String id) {
    this.id = id;
    registerMetaData(id);
  }

  public boolean equals(Object o) {
    return o instanceof StandardContextMetaData && id.equals(((StandardContextMetaData) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  //
  // poolIds, getPool
  //

  public Collection getPoolIds() {
    return pools.keySet();
  }

  public OmeaPool getPool(String poolId) {
    // containsKey is checked first so an unknown id fails with a named RuntimeException instead of
    // returning null to the caller.
    if (!pools.containsKey(poolId))
      throw new RuntimeException("Unknown pool: " + poolId);
    return (OmeaPool) pools.get(poolId);
  }

  private void insertPool(OmeaPool pool) {
    // Pools are keyed by pool.getId(), so a second pool with the same id replaces the first in the
    // map.
    pools.put(pool.getId(), pool);
  }

  //
  // insert pools
  // 

  public SimplePool createSimplePool(String name, Class key) {
    SimplePool pool = new SimplePool(this, name, key);
    insertPool(pool);
    return pool;
  }

  public SimplePool createSimplePool(String name, Class key, OmeaObjectFactory customFactory) {
    SimplePool pool = new SimplePool(this, name, customFactory, key);
    insertPool(pool);
    return pool;
  }

  public PairPool createPairPool(String name, OmeaPool left, OmeaPool right,
                                 String leftSlot, String rightSlot) {
    // The pair pool is stored under its id before the two internal references named by leftSlot
    // and rightSlot are added to it.
    PairPool pool = new PairPool(this, name, left, right);
    insertPool(pool);
    pool.addInternalLeftReference(leftSlot);
    pool.addInternalRightReference(rightSlot);
    return pool;
  }

  public ListPool createListPool(String name, OmeaPool owner, Class key) {
    ListPool pool = new ListPool(this, name, owner, key);
    insertPool(pool);
    return pool;
  }

  public SimplePool createDictionary(String name, Class key) {
    // A dictionary is a simple pool with two String attributes, "name" and "value", added after
    // registration.
    SimplePool pool = createSimplePool(name, key);
    pool.addAttribute("name", String.class);
    pool.addAttribute("value", String.class);
    return pool;
  }

  private final String id;
  /**
   * Not serialized; a deserialized object gets its pools only because readResolve returns the
   * registered instance.
   */
  private final transient HashMap pools = new HashMap();


  //
  // register meta data
  //

  private void registerMetaData(String id) {
    synchronized(metaDatas) {
      // The duplicate check runs only with assertions enabled; without them put replaces the
      // earlier registration for that id.
      assert !metaDatas.containsKey(id);
      metaDatas.put(id, this);
    }
  }

  /**
   * Shared by all instances and guarded by synchronizing on the map itself in both
   * registerMetaData and getMetaData.
   */
  private final static HashMap metaDatas = new HashMap(1);

  private static ContextMetaData getMetaData(String id) {
    synchronized(metaDatas) {
      return (ContextMetaData) metaDatas.get(id);
    }
  }


  //
  // resolve
  //

  protected Object readResolve() {
    // Returns the instance registered under this id in the running program, so equal ids resolve
    // to one shared object.
    return getMetaData(id);
  }
}

/*
 * Maps every object of a source set through a function and exposes the set of distinct results,
 * keeping it in step as the source set or the function's results change. Set events and function
 * change events both end in checkObject. That method updates a per-source mapping and a per-result
 * reference count, firing insertion only when a result's count goes from zero to one and removal
 * only when it drops back to zero.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

import torn.util.Int;

public class AccessedSetModel<K, V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>, ObjectChangesListener<K>
{
    private final ObjectSetModel<K> source;
    private final ObjectFunctionModel<K, V> feature;

    public AccessedSetModel(ObjectSetModel<K> source, ObjectFunctionModel<K, V> feature) {
        super(feature.getResultSpace());
        this.source = source;
        this.feature = feature;

        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);

        useAnotherTransfers(source);
        useAnotherTransfers(feature);

        refreshLocal();
    }

    ///////////////////////////////////

    private final HashMap<K, V> sourceToTarget = new HashMap<K, V>();
    /**
     * Counts how many source objects currently map to each result; its key set is the exposed set.
     * Example: if a and b both map to X, the map holds {X=1+1=2}. Removing a leaves {X=1} with no
     * event, and removing b then drops X and fires objectRemoved(X).
     */
    private final HashMap<V, Int> targetToCount = new HashMap<V, Int>();

    @Override protected Set<V> createObjects() {
        return targetToCount.keySet();
    }

    ///////////////////////////////////

    public void resetAll() {
        source.resetAll();
    }

    public void startLazyLoading() {
        source.startLazyLoading();
    }

    ///////////////////////////////////

    private void refreshLocal() {
        sourceToTarget.clear();
        targetToCount.clear();

        // The content change is announced on the emptied set, and then each distinct result
        // reached while refilling fires its own insertion.
        fireContentChanged();

        for(K k : source.getObjects()) checkObject(k, true);
    }

    /**
     * A null result or a TemporaryUnavailableException falls through to the removal path. The
     * source object is then dropped as if absent, until a later event maps it again.
     */
    private void checkObject(K k, boolean shouldBe) {
        V target = sourceToTarget.get(k);

        if(shouldBe) {
            try {
                V newTarget = feature.getResult(k);

                // Temporary unavailable?
                if(newTarget != null) {
                    if(target != null) {
                        if(newTarget.equals(target)) return;

                        // Remove old target
                        if(-- targetToCount.get(target).value == 0) {
                            sourceToTarget.remove(k);
                            targetToCount.remove(target);

                            fireObjectRemoved(target);
                        }
                    }

                    // Put new target
                    sourceToTarget.put(k, newTarget);

                    Int counter = targetToCount.get(newTarget);
                    if(counter == null) {
                        targetToCount.put(newTarget, new Int(1));
                        fireObjectInserted(newTarget);
                    }
                    else counter.value ++;

                    return;
                }
            }
            catch(TemporaryUnavailableException e) { /* Ignore */ }
        }

        // Remove old target
        if(target != null) {
            sourceToTarget.remove(k);
            if(-- targetToCount.get(target).value == 0) {
                targetToCount.remove(target);

                fireObjectRemoved(target);
            }
        }
    }

    ///////////////////////////////////

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted(K object) {
        checkObject(object, true);
    }

    public void objectRemoved(K object) {
        checkObject(object, false);
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void objectChanged(K object) {
        // A changed result only counts if the object is still in the source; otherwise its mapping
        // and count are removed.
        checkObject(object, source.contains(object));
    }
}

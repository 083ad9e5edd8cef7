/*
 * Applies the same distinct-result mapping to OmeaObjectId values. Each source id is sent along a
 * reference path, and the set exposes the distinct target ids, using raw maps and casts in place
 * of generics. checkObject keeps the per-source mapping and the per-target counts. It fires
 * insertion when a target first appears and removal when its last source goes away.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.util.Int;

public class AccessedSetModel2 extends OmeaObjectSetModel implements ObjectSetListener<OmeaObjectId>, ObjectChangesListener<OmeaObjectId>
{
    private final OmeaObjectSetModel source;
    private final OmeaToFunctionBridge feature;

    /**
     * The path string becomes a Reference relative to the source's pool through
     * OmeaFunctions.path.
     */
    public AccessedSetModel2(OmeaObjectSetModel source, String path) {
        this(source, OmeaFunctions.path(source.getPool(), path));
    }

    public AccessedSetModel2(OmeaObjectSetModel source, Reference path) {
        super(source.getContext(), path.getResultPool());
        this.source = source;
        // The feature wraps the path as a function model: its getResult gives each id's target,
        // and its change events arrive at objectChanged.
        this.feature = new OmeaToFunctionBridge(source, source.getContext(), path);

        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);

        useAnotherTransfers(source);
        useAnotherTransfers(feature);

        refreshLocal();
    }

    ///////////////////////////////////

    private final HashMap sourceToTarget = new HashMap();
    /**
     * Values are Int counters of sources per target id; the key set is the exposed set, read live
     * through createObjects.
     */
    private final HashMap targetToCount = new HashMap();

    @Override protected Set createObjects() {
        return targetToCount.keySet();
    }

    ///////////////////////////////////

    @Override
    public void resetAll() {
        // Clearing loaded lets the next startLazyLoading call reach the source again.
        loaded = false;
        source.resetAll();
    }

    public void startLazyLoading() {
        // Forwards to the source only while loaded is unset; later calls return at once until
        // resetAll clears the flag.
        if(loaded) return;
        else loaded = true;

        source.startLazyLoading();
    }

    ///////////////////////////////////

    private void refreshLocal() {
        sourceToTarget.clear();
        targetToCount.clear();

        fireContentChanged();

        Iterator i =  source.getObjects().iterator();
        while (i.hasNext()) {
            checkObject( (OmeaObjectId) i.next(), true);
        }
    }

    private void checkObject(OmeaObjectId k, boolean shouldBe) {
        OmeaObjectId target = (OmeaObjectId) sourceToTarget.get(k);

        if(shouldBe) {
            try {
                // A null target or a TemporaryUnavailableException leaves this branch, and k's
                // current target is dropped below. Example: ids p and q share target t with count
                // 2. When q's target becomes u, t drops to 1 with no event, u is stored with count
                // 1, and objectInserted(u) fires.
                OmeaObjectId newTarget = (OmeaObjectId) feature.getResult(k);

                // Temporary unavailable?
                if(newTarget != null) {
                    if(target != null) {
                        if(newTarget.equals(target)) return;

                        // Remove old target
                        if(-- ((Int) targetToCount.get(target)).value == 0) {
                            sourceToTarget.remove(k);
                            targetToCount.remove(target);

                            fireObjectRemoved(target);
                        }
                    }

                    // Put new target
                    sourceToTarget.put(k, newTarget);

                    Int counter = (Int) targetToCount.get(newTarget);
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
            if(-- ((Int) targetToCount.get(target)).value == 0) {
                targetToCount.remove(target);

                fireObjectRemoved(target);
            }
        }
    }

    ///////////////////////////////////

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted(OmeaObjectId object) {
        checkObject(object, true);
    }

    public void objectRemoved(OmeaObjectId object) {
        checkObject(object, false);
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void objectChanged(OmeaObjectId object) {
        checkObject(object, source.contains(object));
    }
}

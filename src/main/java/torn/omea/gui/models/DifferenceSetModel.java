/*
 * Keeps the objects of set a that are not in set b in a local hash set. The set is rebuilt in full
 * on any content change and patched on single insertions and removals in either set. One listener
 * class serves both sets, with its flag telling which side an event came from.
 */
package torn.omea.gui.models;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DifferenceSetModel<O> extends AbstractObjectSetModel<O> {

    private final ObjectSetModel<O> a;
    private final ObjectSetModel<O> b;
    private final HashSet<O> difference = new HashSet<O>();

    public DifferenceSetModel(ObjectSetModel<O> a, ObjectSetModel<O> b) {
        super(a.getSpace());
        this.a = a;
        this.b = b;

        a.addObjectSetListener(new SetListener(true));
        b.addObjectSetListener(new SetListener(false));

        useAnotherTransfers(a);
        useAnotherTransfers(b);

        refreshLocal();
    }

    //////////////////////////////////////////

    @Override
    protected Set<O> createObjects() {
        return difference;
    }

    //////////////////////////////////////////

    public void resetAll() {
        a.resetAll();
        b.resetAll();
    }

    public void startLazyLoading() {
        a.startLazyLoading();
        b.startLazyLoading();
    }

    //////////////////////////////////////////

    private void refreshLocal() {
        // The set is rebuilt first and contentChanged fires afterwards, so listeners see the
        // finished difference.
        difference.clear();

        Iterator<O> i = a.getObjects().iterator();
        while(i.hasNext()) {
            O object = i.next();
            if(!b.contains(object))
                difference.add(object);
        }
        fireContentChanged();
    }

    private class SetListener implements ObjectSetListener<O> {

        private final boolean listensToA;

        public SetListener(boolean listensToA) {
            this.listensToA = listensToA;
        }

        public void contentChanged() {
            refreshLocal();
        }

        public void objectInserted(O object) {
            // An object entering a joins the difference only if b lacks it, and an object entering
            // b leaves the difference if it was there.
            if(listensToA) {
                if(!b.contains(object)) {
                    difference.add(object);
                    fireObjectInserted(object);
                }
            }
            else {
                if(difference.remove(object))
                    fireObjectRemoved(object);
            }
        }

        public void objectRemoved(O object) {
            // An object leaving b returns to the difference only if a still holds it. Example:
            // a={1,2,3} and b={2} give {1,3}; removing 2 from b adds 2 back and fires
            // objectInserted(2).
            if(!listensToA) {
                if(a.contains(object)) {
                    difference.add(object);
                    fireObjectInserted(object);
                }
            }
            else {
                if(difference.remove(object))
                    fireObjectRemoved(object);
            }
        }
    }
}

/*
 * Presents two set models as one live union without copying them: createObjects returns a set
 * whose iterator, size and contains ask a and b on every call. Each source gets a listener that
 * knows the other source. An insert or removal in one source is passed on only when the other
 * source does not hold that object, while a content change in either is passed on whole. Transfers
 * come from both sources, and reset and lazy loading are forwarded to both.
 */
package torn.omea.gui.models;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Union of two sets that may intersect; an object is in it once, and events
 * are fired only when it enters or leaves the union.
 */
public class UnionSetModel<E> extends AbstractObjectSetModel<E> {

    private final ObjectSetModel<? extends E> a;
    private final ObjectSetModel<? extends E> b;

    public UnionSetModel(ObjectSetModel<? extends E> a, ObjectSetModel<? extends E> b) {
        super(Spaces.anything);
        this.a = a;
        this.b = b;

        // The listener on a checks b, and the listener on b checks a.
        a.addObjectSetListener(new SetListener(b));
        b.addObjectSetListener(new SetListener(a));

        useAnotherTransfers(a);
        useAnotherTransfers(b);
    }

    public void resetAll() {
        a.resetAll();
        b.resetAll();
    }

    public void startLazyLoading() {
        a.startLazyLoading();
        b.startLazyLoading();
    }

    @Override
    protected Set<E> createObjects() {
        return new AbstractSet<E>() {
            @Override public Iterator<E> iterator() {
                // Iterates a snapshot with a's objects first, then those of b not already seen.
                LinkedHashSet<E> all = new LinkedHashSet<E>(a.getObjects());
                all.addAll(b.getObjects());
                return all.iterator();
            }

            @Override public int size() {
                // Counts a, then each object of b not in a; for a={x,y} and b={y,z} this gives
                // 2+1=3.
                int size = a.getObjectCount();
                for (E object : b.getObjects())
                    if (!a.contains(object)) size++;
                return size;
            }

            @Override public boolean contains(Object object) {
                return a.contains(object) || b.contains(object);
            }
        };
    }

    private class SetListener implements ObjectSetListener<E> {

        private final ObjectSetModel<? extends E> other;

        public SetListener(ObjectSetModel<? extends E> other) {
            this.other = other;
        }

        public void contentChanged() {
            fireContentChanged();
        }

        public void objectInserted(E object) {
            if (!other.contains(object)) fireObjectInserted(object);
        }

        public void objectRemoved(E object) {
            // If the other source still holds the object, it stays in the union, so no event is
            // fired.
            if (!other.contains(object)) fireObjectRemoved(object);
        }
    }
}

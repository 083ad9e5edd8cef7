/*
 * Presents the union of several set models as one set over any kind of object, reading the member
 * models live rather than copying them. Reset and lazy-loading calls go to every member, and
 * member set events pass straight on to this model's listeners.
 */
package torn.omea.gui.models;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class CompoundSetModel<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O> {

    private ObjectSetModel<? extends O> [] models;

    public CompoundSetModel(ObjectSetModel<? extends O> ... models) {
        super(Spaces.anything);
        this.models = models;

        for(ObjectSetModel<? extends O> model : models) {
            model.addObjectSetListener(this);
            useAnotherTransfers(model);
        }
    }

    ////////////////////////////////////////////

    public void resetAll() {
        for(ObjectSetModel<? extends O> model : models)
            model.resetAll();
    }

    public void startLazyLoading() {
        for(ObjectSetModel<? extends O> model : models)
            model.startLazyLoading();
    }

    ////////////////////////////////////////////

    @Override
    protected Set<O> createObjects() {
        return new AbstractSet<O>() {
            @Override public Iterator<O> iterator() {
                return new Iterator<O>() {

                    private int currentModel = 0;
                    private Iterator currentIterator;

                    // Moves to the next member's iterator whenever the current one runs out,
                    // skipping empty members. Each member's objects are fetched only when
                    // iteration reaches that member.
                    public boolean hasNext() {
                        while(true) {
                            if(currentIterator != null) {
                                if(currentIterator.hasNext()) return true;
                                else currentIterator = null;
                            }

                            if(currentModel < models.length)
                                currentIterator = models[currentModel ++].getObjects().iterator();
                            else
                                return false;
                        }
                    }

                    public O next() {
                        // Calling hasNext first places currentIterator on a member with objects
                        // left, and turns exhaustion into NoSuchElementException.
                        if(!hasNext()) throw new NoSuchElementException();
                        return (O) currentIterator.next();
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override public int size() {
                // Sums the member counts, so an object held by two members is counted twice and
                // also appears twice in iteration. Example: {a,b} and {b,c} give a size of 4.
                int sum = 0;
                for(ObjectSetModel<? extends O> model : models)
                    sum += model.getObjectCount();
                return sum;
            }

            @Override public boolean contains(Object object) {
                for(ObjectSetModel<? extends O> model : models) {
                    if(model.contains(object)) return true;
                }
                return false;
            }
        };
    }

    ////////////////////////////////////////////

    public void contentChanged() {
        fireContentChanged();
    }

    public void objectInserted(O object) {
        // Passed on as is, so an insertion in one member is reported even if another member
        // already holds the object.
        fireObjectInserted(object);
    }

    public void objectRemoved(O object) {
        fireObjectRemoved(object);
    }
}

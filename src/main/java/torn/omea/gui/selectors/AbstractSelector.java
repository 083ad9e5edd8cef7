/*
 * Base for selectors that holds three lazily created listener lists: changes to the selection set,
 * changes of the single selected object, and vetoable notices sent before that object changes.
 * Subclasses report events through the protected fire methods. In the vetoable one, a
 * VetoException from a listener stops the loop and reaches the caller, so the caller can cancel
 * the change. Each remove method throws if the listener was never added, including when its list
 * has not been created yet.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import torn.util.VetoException;

public abstract class AbstractSelector implements Selector {

    /**
     * Null until the first listener is added; each fire method checks for null before looping.
     */
    private ArrayList<SelectionListener> selectionListeners = null;

    public void addSelectionListener(final SelectionListener l) {
        if (selectionListeners == null) {
            selectionListeners = new ArrayList<SelectionListener>(1);
        }
        selectionListeners.add(l);
    }

    public void removeSelectionListener(final SelectionListener l) {
        if (selectionListeners == null || !selectionListeners.remove(l)) {
            throw new RuntimeException("Listener has not been registered");
        }
    }

    /**
     * Tells listeners only that the selection changed, without naming the items.
     */
    protected void fireSelectionChanged() {
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.selectionChanged();
            }
        }
    }

    /**
     * Listeners get a read-only view of the caller's collection, so they cannot change it, but the
     * view tracks later changes the caller makes to it.
     */
    protected void fireSomeSelectionAdded(final Collection items) {
        Collection unmodifiable = Collections.unmodifiableCollection(items);
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.someSelectionAdded(unmodifiable);
            }
        }
    }

    /**
     * Gives listeners the same kind of read-only view as fireSomeSelectionAdded.
     */
    protected void fireSomeSelectionRemoved(final Collection items) {
        Collection unmodifiable = Collections.unmodifiableCollection(items);
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.someSelectionRemoved(unmodifiable);
            }
        }
    }

    /**
     * Also created on first add, like the selection listener list.
     */
    private ArrayList<SelectedObjectListener> selectedObjectListeners = null;

    public void addObjectSelectionListener(final SelectedObjectListener l) {
        if (selectedObjectListeners == null) {
            selectedObjectListeners = new ArrayList<SelectedObjectListener>(1);
        }
        selectedObjectListeners.add(l);
    }

    public void removeObjectSelectionListener(final SelectedObjectListener l) {
        if (selectedObjectListeners == null || !selectedObjectListeners.remove(l)) {
            throw new RuntimeException("Listener has not been registered");
        }
    }

    /**
     * last is the previously selected object and next is the new one; either may be null.
     */
    protected void fireSelectedObjectChanged(final Object last, final Object next) {
        if (selectedObjectListeners != null) {
            for (SelectedObjectListener listener : selectedObjectListeners) {
                listener.selectedObjectChanged(last, next);
            }
        }
    }

    /**
     * Also created on first add, like the other listener lists.
     */
    private ArrayList<VetoableSelectedObjectListener> vetoableSelectedObjectListeners = null;

    public void addVetoableObjectSelectionListener(final VetoableSelectedObjectListener l) {
        if (vetoableSelectedObjectListeners == null) {
            vetoableSelectedObjectListeners = new ArrayList<VetoableSelectedObjectListener>(1);
        }
        vetoableSelectedObjectListeners.add(l);
    }

    public void removeVetoableObjectSelectionListener(final VetoableSelectedObjectListener l) {
        if (vetoableSelectedObjectListeners == null || !vetoableSelectedObjectListeners.remove(l)) {
            throw new RuntimeException("Listener has not been registered");
        }
    }

    /**
     * The first listener that throws VetoException ends the loop; the listeners after it are not
     * told, and the exception reaches the caller.
     */
    protected void fireSelectedObjectWillChange(final Object last, final Object next) throws VetoException {
        if (vetoableSelectedObjectListeners != null) {
            for (VetoableSelectedObjectListener listener : vetoableSelectedObjectListeners) {
                listener.selectedObjectWillChange(last, next);
            }
        }
    }
}

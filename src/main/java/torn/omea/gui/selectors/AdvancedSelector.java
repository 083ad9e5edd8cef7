/*
 * Abstract selector that keeps a set of selected objects and one "selected" object drawn from it,
 * tied to an optional set model of selectable objects. Objects that leave the selectable set move
 * into backSelection, and the selected object into backSelected, so they can come back when they
 * reappear. Explicit changes clear these remembered items first. Each change path ends in
 * checkSelected, which asks vetoable listeners before moving the selected object and reports the
 * move afterwards. With multiple selection off, the adding paths clear or stop early so that only
 * one object is selected.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.util.VetoException;

public abstract class AdvancedSelector extends AbstractSelector implements ObjectSetListener {

    /**
     * Objects currently selected.
     */
    private HashSet selection;
    /**
     * Objects that were selected or requested but are not selectable right now.
     */
    private HashSet backSelection;
    private Collection unmodifiableSelection;
    /**
     * The single selected object; checkSelected keeps it inside selection or sets it to null.
     */
    private Object selected;
    /**
     * A selected object that dropped out of selection, kept so it can be selected again when it
     * returns.
     */
    private Object backSelected;

    protected final JComponent control;
    protected final JComponent pane;

    private final ObjectSetModel selectable;

    /**
     * Forgets remembered objects, so returning objects cannot override an explicit new choice.
     */
    private void clearBackstage() {
        backSelection.clear();
        backSelected = null;
    }

    protected AdvancedSelector(final JComponent control, final JComponent pane, final ObjectSetModel selectable) {
        this.selection = new HashSet();
        this.backSelection = new HashSet();
        // A live read-only view, so getSelectedItems always reflects the current selection.
        this.unmodifiableSelection = Collections.unmodifiableSet(selection);
        this.selected = null;
        this.backSelected = null;

        this.control = control;
        this.pane = pane;
        this.selectable = selectable;

        // With no selectable model there is no filtering, and setSelectedItems accepts every item.
        if (selectable != null) {
            selectable.addObjectSetListener(this);
        }

        // Runs from the base constructor, before any subclass field initializers have run.
        initializeDataModel();
    }

    protected abstract void initializeDataModel();

    /**
     * First moves selected objects that are no longer selectable out of selection, then restores
     * remembered objects that are selectable again. The first pass's objects join backSelection
     * only afterwards, so the second pass looks only at objects that were already remembered.
     */
    public void contentChanged() {
        boolean selectionChanged = false;
        // remove unselectable items from selection and add it to backSelection
        LinkedList selectedToBack = null;
        // go through selection and try to move items into backSelection
        Iterator selectionIterator = selection.iterator();
        while (selectionIterator.hasNext()) {
            Object object = selectionIterator.next();
            if (!selectable.contains(object)) {
                selectionIterator.remove();
                if (selectedToBack == null) {
                    selectedToBack = new LinkedList();
                }
                selectedToBack.add(object);
                // selection has changed
                selectionChanged = true;
            }
        }
        // try to move some objects from backSelection back to the selection
        Iterator backIterator = backSelection.iterator();
        while (backIterator.hasNext()) {
            Object object = backIterator.next();
            if (selectable.contains(object)) {
                backIterator.remove();
                // In single mode each restored object replaces the previous one, so the last one
                // iterated wins.
                if (!multipleSelectionEnabled) {
                    selection.clear();
                }
                selection.add(object);
                // selection has changed
                selectionChanged = true;
            }
        }
        // move the collected objects from selection to backSelection
        if (selectedToBack != null) {
            backSelection.addAll(selectedToBack);
        }
        // fire selection changed if needed
        if (selectionChanged) {
            // One general event covers all moves; no per-item added or removed events are fired
            // here.
            fireSelectionChanged();
        }
        // Called with userAction false, so a selected object that vanished is remembered rather
        // than replaced.
        checkSelected(false);
    }

    // object to select when the selected object is no longer in the selection
    // or when nothing is selected
    protected Object defaultObject() {
        // HashSet iteration order decides which object this is; there is no ranking.
        return (selection.isEmpty() ? null : selection.iterator().next());
    }

    /**
     * If selected has left selection, a user action moves it to defaultObject(); a model change
     * instead remembers it in backSelected and sets it to null. If selected is null, a remembered
     * object that is back in selection is restored. With nothing remembered, a non-empty selection
     * gets defaultObject() only on user action or with auto-selection on. A veto leaves the state
     * as it was.
     */
    private void checkSelected(final boolean userAction) {
        if (selected != null) {
            // is selected object selected?
            if (!selection.contains(selected)) {
                // object is not selected, so this assignment is invalid
                if (userAction) {
                    // not selected value was selected by user action
                    // set selected to a default object
                    Object defaultObject = defaultObject();
                    try {
                        fireSelectedObjectWillChange(selected, defaultObject);
                        backSelected = null;
                        Object old = selected;
                        selected = defaultObject;
                        fireSelectedObjectChanged(old, selected);
                    } catch (VetoException e) {
                        // change vetoed, keep the current state
                    }
                } else {
                    // not selected value has been modified within list model
                    // set selected to null
                    try {
                        fireSelectedObjectWillChange(selected, null);
                        // Remembered so that contentChanged or objectInserted can select it again
                        // when it becomes selectable.
                        backSelected = selected;
                        selected = null;
                        fireSelectedObjectChanged(backSelected, null);
                    } catch (VetoException e) {
                    }
                }
            }
        } else {
            // selected is null
            if (backSelected != null && selection.contains(backSelected)) {
                // try to select a backSelected item
                try {
                    fireSelectedObjectWillChange(selected, backSelected);
                    Object old = selected;
                    selected = backSelected;
                    backSelected = null;
                    fireSelectedObjectChanged(old, selected);
                } catch (VetoException e) {
                }
            } else if (backSelected == null) {
                // there is no backSelected item
                if (!selection.isEmpty() && (userAction || autoSelectionEnabled)) {
                    // there is something in the list
                    // so let's select something
                    Object defaultObject = defaultObject();
                    try {
                        fireSelectedObjectWillChange(null, defaultObject);
                        selected = defaultObject;
                        fireSelectedObjectChanged(null, selected);
                    } catch (VetoException e) {
                    }
                }
            }
        }
    }

    /**
     * Reacts only to remembered objects. In single mode with something already selected, the
     * object is forgotten rather than selected.
     */
    public void objectInserted(final Object object) {
        if (!backSelection.contains(object)) {
            return;
        }
        backSelection.remove(object);
        if (!multipleSelectionEnabled && !selection.isEmpty()) {
            return;
        }
        selection.add(object);
        fireSomeSelectionAdded(Collections.singleton(object));
        checkSelected(false);
    }

    /**
     * checkSelected runs even when the object was not selected, since selected may still need
     * adjusting.
     */
    public void objectRemoved(final Object object) {
        if (selection.contains(object)) {
            selection.remove(object);
            backSelection.add(object);
            fireSomeSelectionRemoved(Collections.singleton(object));
        }
        checkSelected(false);
    }

    /**
     * Empties a one-item selection ahead of an add, so single mode never holds two objects.
     */
    private void clearIfSingleSelection() {
        if (!multipleSelectionEnabled && !selection.isEmpty()) {
            Collection old = Collections.singleton(selection.iterator().next());
            selection.clear();
            fireSomeSelectionRemoved(old);
        }
    }

    public Object getSelectedItem() {
        return selected;
    }

    /**
     * Null selects nothing, so the selection is emptied.
     */
    public void setSelectedItem(final Object item) {
        setSelectedItems(item != null ? Collections.singleton(item) : Collections.EMPTY_SET);
    }

    /**
     * No selectable check is made here, unlike setSelectedItems.
     */
    protected void addSelectedItem(final Object item) {
        clearBackstage();
        clearIfSingleSelection();
        selection.add(item);
        fireSomeSelectionAdded(Collections.singleton(item));
        checkSelected(true);
    }

    protected void removeSelectedItem(final Object item) {
        clearBackstage();
        selection.remove(item);
        fireSomeSelectionRemoved(Collections.singleton(item));
        checkSelected(true);
    }

    protected void addSelectedItems(final Collection items) {
        clearBackstage();
        clearIfSingleSelection();
        if (multipleSelectionEnabled) {
            selection.addAll(items);
            fireSomeSelectionAdded(items);
        } else {
            // In single mode, items must not be empty, or next() throws NoSuchElementException.
            Object one = items.iterator().next();
            selection.add(one);
            fireSomeSelectionAdded(Collections.singleton(one));
        }
        checkSelected(true);
    }

    protected void removeSelectedItems(final Collection items) {
        clearBackstage();
        selection.removeAll(items);
        // Listeners are given the requested items, including any that were not selected.
        fireSomeSelectionRemoved(items);
        checkSelected(true);
    }

    public int getSelectedItemCount() {
        return selection.size();
    }

    public boolean isSelected(final Object object) {
        return selection.contains(object);
    }

    public Collection getSelectedItems() {
        return unmodifiableSelection;
    }

    /**
     * Items that are not selectable go to backSelection so they get selected if they appear later.
     * In single mode the first selectable item is taken and the loop stops, so items after it are
     * neither selected nor remembered.
     */
    public void setSelectedItems(final Collection items) {
        clearBackstage();
        ArrayList old = (selection.isEmpty() ? null : new ArrayList(selection));
        selection.clear();
        if (old != null) {
            fireSomeSelectionRemoved(old);
        }
        for (Object object : items) {
            if ((selectable == null) || selectable.contains(object)) {
                selection.add(object);
                if (!multipleSelectionEnabled) {
                    fireSomeSelectionAdded(Collections.singleton(object));
                    break;
                }
            } else {
                backSelection.add(object);
            }
        }
        if (multipleSelectionEnabled) {
            // One event carries the live view of the whole new selection, even when it is empty.
            fireSomeSelectionAdded(unmodifiableSelection);
        }
        checkSelected(true);
    }

    public JComponent getControl() {
        return control;
    }

    public JComponent getPane() {
        return pane;
    }

    private boolean autoSelectionEnabled = false;

    public boolean isAutoSelectionEnabled() {
        return autoSelectionEnabled;
    }

    public void setAutoSelectionEnabled(final boolean autoSelectionEnabled) {
        this.autoSelectionEnabled = autoSelectionEnabled;
    }

    private boolean multipleSelectionEnabled = false;

    /**
     * Turning multiple selection off reduces the selection to the selected object, or empties it
     * when nothing is selected. Turning it on leaves the selection as it is.
     */
    public void setMultipleSelectionEnabled(final boolean enable) {
        multipleSelectionEnabled = enable;
        // clear selection if necessary
        if (!multipleSelectionEnabled) {
            setSelectedItem(selected);
        }
    }

    public boolean isMultipleSelectionEnabled() {
        return multipleSelectionEnabled;
    }
}

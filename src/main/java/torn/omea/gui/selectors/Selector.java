/*
 * A contract for a selection control: one or many selected items, the pane and control components
 * to place in a layout, and three kinds of listener, one of which can refuse a change.
 */
package torn.omea.gui.selectors;

import java.util.Collection;

import javax.swing.JComponent;

import torn.util.VetoException;

public interface Selector {

    Object getSelectedItem();

    void setSelectedItem(Object item) throws VetoException;

    int getSelectedItemCount();

    Collection getSelectedItems();

    void setSelectedItems(Collection items);

    JComponent getPane();

    JComponent getControl();

    void addSelectionListener(SelectionListener l);

    void removeSelectionListener(SelectionListener l);

    void addObjectSelectionListener(SelectedObjectListener l);

    void removeObjectSelectionListener(SelectedObjectListener l);

    void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l);

    void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l);
}

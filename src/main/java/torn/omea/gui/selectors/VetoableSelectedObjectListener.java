/*
 * Called before the selection moves from last to next; throwing VetoException refuses the move.
 */
package torn.omea.gui.selectors;

import torn.util.VetoException;

public interface VetoableSelectedObjectListener {

    void selectedObjectWillChange(Object last, Object next) throws VetoException;
}

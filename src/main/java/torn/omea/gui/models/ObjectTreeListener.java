/*
 * Callback for single-child insertions or removals at an index, or a whole-content change.
 */
package torn.omea.gui.models;

public interface ObjectTreeListener {
    public void objectInserted( Object parent, int index, Object inserted );
    public void objectRemoved( Object parent, int index, Object removed );
    public void contentChanged();
}

/*
 * Lets listeners of O or a supertype subscribe to object changes.
 */
package torn.omea.gui.models;

public interface ObjectChangesModel<O> {

    void addObjectChangesListener(ObjectChangesListener<? super O> l);

    void removeObjectChangesListener(ObjectChangesListener<? super O> l);
}

/*
 * Declares a model of objects whose values sit in named slots, each slot with its own class and
 * editability. Reading a slot may throw TemporaryUnavailableException, and extractSlot returns one
 * slot as a function model.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectContentModel<O> extends ObjectTransferModel, ObjectChangesModel<O> {

    ObjectSpace getSpace();

    /////////////////////////////////////////////

    boolean containsSlot(String name);

    Class getSlotClass(String name);

    boolean isSlotEditable(String name);

    /////////////////////////////////////////////

    Object getContent(O object, String name) throws TemporaryUnavailableException;

    void setContent(O object, String name, Object value);

    /////////////////////////////////////////////

    ObjectFunctionModel<? super O, ?> extractSlot(String name);
}

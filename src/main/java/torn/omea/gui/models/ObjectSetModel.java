/*
 * Declares an observable set of objects from an object space, with count and membership queries,
 * reset and lazy-loading triggers, and listeners for content changes.
 */
package torn.omea.gui.models;

import java.util.Set;

import torn.omea.gui.ObjectSpace;

public interface ObjectSetModel<O> extends ObjectTransferModel {

    ObjectSpace getSpace();

    int getObjectCount();

    boolean contains(Object object);

    Set<O> getObjects();

    /////////////////////////////////////////////

    void resetAll();

    void startLazyLoading();

    /////////////////////////////////////////////

    void addObjectSetListener(ObjectSetListener<? super O> listener);

    void removeObjectSetListener(ObjectSetListener<? super O> listener);
}

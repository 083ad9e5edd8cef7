/*
 * Model reordered by a function model's values, compared with a comparator.
 */
package torn.omea.gui.models;

import java.util.Comparator;

public interface SortableModel<E> {

    void sortUsingModels(ObjectFunctionModel<E, ?> sortBy, Comparator sortMethod);
}

/*
 * Static factory shortcuts for the list models in this package; each call builds a new model and
 * returns it typed as ObjectListModel.
 */
package torn.omea.gui.models.lists;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;

public class Lists {

    public static <T> ObjectListModel<T> compound(ObjectListModel<? extends T>... lists) {
        return new CompoundListModel<T>(lists);
    }

    public static <T> ObjectListModel<T> singleton(T singleton) {
        return new SingletonList<T>(singleton);
    }

    /**
     * The comparator is raw and is applied to the keys the function returns, not to the objects
     * themselves.
     */
    public static <T> ObjectListModel<T> set(ObjectSetModel<T> set, ObjectFunctionModel<T, ?> function, Comparator comparator) {
        return new SetBasedListModel<T>(set, function, comparator);
    }
}

/*
 * Supplies stateless comparators and combinators that build a default ordering: nulls last, then
 * natural order, then optionally toString order, then hash codes as a final tie-break.
 */
package torn.omea.gui;

import java.util.Comparator;

import torn.omea.gui.sorters.ObjectSorter;

public class Comparators {

  public static final Comparator nullPointersLast =
    new Comparator() {
      public int compare(Object o1, Object o2) {
        boolean p1 = (o1 != null);
        boolean p2 = (o2 != null);
        // Returns 0 when both are null or both are non-null, leaving the order to the next layer;
        // for example compare(null, "a") gives 1, so null sorts after.
        return (p1 == p2) ? 0 : p1 ? -1 : 1;
      }
    };

  public static final Comparator comparable =
    new Comparator() {
      public int compare(Object o1, Object o2) {
        // Objects that are not Comparable compare as equal here, which defers to the next layer.
        return (o1 instanceof Comparable) ? ((Comparable)o1).compareTo(o2) : 0;
      }
    };

  public static final Comparator toString =
    new Comparator() {
      public int compare(Object o1, Object o2) {
        return (o1 != null) ? o1.toString().compareTo(o2.toString()) : 0;
      }
    };

  public static final Comparator hashcode =
    new Comparator() {
      public int compare(Object o1, Object o2) {
        // In the default layers a null o1 reaches here only when o2 is also null, since
        // nullPointersLast already decided any mixed pair.
        if (o1 == null) return 0;
        int h1 = o1.hashCode();
        int h2 = o2.hashCode();
        return (h1 < h2) ? -1 : ((h1 == h2) ? 0 : 1);
      }
    };

//------------------------------------------------------------------------------

  public static Comparator reverse(final Comparator comparator) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        // Swapping the arguments reverses every layer, so default_descending puts nulls first.
        return comparator.compare(o2, o1);
      }
    };
  }

  public static Comparator layers(final Comparator... layers) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        int result;
        for (int i = 0; i < layers.length; i++) {
          result = layers[i].compare(o1, o2);
          // The first non-zero layer wins; if all layers tie, or none are given, the result is 0.
          if (result != 0) return result;
        }
        return 0;
      }
    };
  }

//------------------------------------------------------------------------------

  public static final Comparator default_ascending =
    layers(nullPointersLast, comparable, hashcode);

  public static final Comparator default_ascending_toString =
    layers(nullPointersLast, comparable, toString, hashcode);

  public static final Comparator default_descending =
    reverse(default_ascending);

//------------------------------------------------------------------------------

  public static final Comparator backToComparator(final ObjectSorter sorter) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        return sorter.compare(o1, o2);
      }
    };
  }
}

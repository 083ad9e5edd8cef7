/*
 * Builds ObjectSorter instances from plain comparators, from a chain of other sorters, and from a
 * function whose results are compared instead of the objects. Each sorter names the space of
 * objects it can compare. The layered sorter uses those spaces to skip parts that do not apply,
 * and forwards listener registration to its parts.
 */
package torn.omea.gui;

import java.util.Comparator;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.TemporaryUnavailableException;
import torn.omea.gui.sorters.ObjectSorter;

public class Sorters {

  public static final ObjectSorter default_ascending =
    comparator(Spaces.anything, Comparators.default_ascending);

  public static final ObjectSorter default_ascending_toString =
    comparator(Spaces.anything, Comparators.default_ascending_toString);

  public static final ObjectSorter default_descending =
    comparator(Spaces.anything, Comparators.default_descending);

//------------------------------------------------------------------------------

  public static ObjectSorter comparator(final ObjectSpace space, final Comparator c) {
    class UseComparatorSorter implements ObjectSorter {
      /**
       * Has no state of its own, so it reports READY and the listener methods below do nothing.
       */
      public ObjectSpace getSpace() { return space; }

      public int compare(Object o1, Object o2) {
        // Checked only when assertions are enabled; otherwise objects outside the space still
        // reach the comparator.
        assert (space.isValid(o1) && space.isValid(o2));
        return c.compare(o1, o2);
      }

      public void addObjectChangesListener(ObjectChangesListener listener) { }
      public void removeObjectChangesListener(ObjectChangesListener listener) { }
      public ObjectTransferState getObjectTransferState() {
        return ObjectTransferState.READY;
      }
      public void addObjectTransferListener(ObjectTransferListener listener) { }
      public void removeObjectTransferListener(ObjectTransferListener listener) { }
    }
    return new UseComparatorSorter();
  }

//------------------------------------------------------------------------------

  public static ObjectSorter layeres(final ObjectSorter... sorters) {
    class LayeredSorter extends ObjectTransferSupport implements ObjectSorter, ObjectSpace {

      /**
       * The layered sorter is its own space: an object is valid if any part's space accepts it.
       */
      public ObjectSpace getSpace() { return this; }

      public LayeredSorter() {
        // Each part is passed to useAnotherTransfers, which is inherited from
        // ObjectTransferSupport, in argument order.
        for (int i = 0; i < sorters.length; i++) useAnotherTransfers(sorters[i]);
      }

      public boolean isValid(Object id) {
        boolean valid = false;
        for (int i = 0; i < sorters.length; i++) {
          if (sorters[i].getSpace().isValid(id)) {
            valid = true;
            break;
          }
        }
        return valid;
      }

      private Class topClass = null;

      public Class commonClass() {
        // Computed once and cached. It starts from the first part's class and climbs superclasses
        // until the class is assignable from each later part's class; an interface jumps straight
        // to Object and a primitive stops the climb. For example, Integer then Double climbs from
        // Integer to Number. With no sorters it returns null.
        if (topClass == null) {
          for (int i = 0; i < sorters.length; i++) {
            if (topClass == null) topClass = sorters[i].getSpace().commonClass();
            while (!topClass.isPrimitive() && (topClass.isAssignableFrom(sorters[i].getSpace().commonClass())) == false) {
              topClass = topClass.isInterface() ? Object.class : topClass.getSuperclass();
            }
          }
        }
        return topClass;
      }

      public int compare(Object o1, Object o2) {
        int result;
        for (int i = 0; i < sorters.length; i++) {
          ObjectSpace space = sorters[i].getSpace();
          // A part is consulted only if both objects lie in its space, so parts with disjoint
          // spaces can be mixed; with no applicable part the result is 0.
          if (space.isValid(o1) == false || space.isValid(o2) == false) continue;
          result = sorters[i].compare(o1, o2);
          if (result != 0) return result;
        }
        return 0;
      }

      public void addObjectChangesListener(ObjectChangesListener listener) {
        for (int i = 0; i < sorters.length; i++) {
          sorters[i].addObjectChangesListener(listener);
        }
      }

      public void removeObjectChangesListener(ObjectChangesListener listener) {
        for (int i = 0; i < sorters.length; i++) {
          sorters[i].removeObjectChangesListener(listener);
        }
      }
    }
    return new LayeredSorter();
  }

//------------------------------------------------------------------------------

  public static ObjectSorter function(final ObjectFunctionModel function) {
    // Defaults: ascending order for results, available results first, and ascending order of the
    // objects themselves when neither result is available.
    return function(function, default_ascending, true, default_ascending);
  }

  public static ObjectSorter function(final ObjectFunctionModel function,
                                      final ObjectSorter accessibleResults,
                                      final boolean availableFirst,
                                      final ObjectSorter unavailableObjects) {
    return new ObjectSorter() {
      public ObjectSpace getSpace() { return function.getParameterSpace(); }

      public int compare(Object o1, Object o2) {
        boolean firstAvailable = true;
        boolean secondAvailable = true;
        Object firstValue = null;
        Object secondValue = null;

        try {
          // A TemporaryUnavailableException only marks that side unavailable, so the comparison
          // still yields an order instead of failing.
          firstValue = function.getResult(o1);
        } catch (TemporaryUnavailableException exception) {
          firstAvailable = false;
        }

        try {
          secondValue = function.getResult(o2);
        } catch (TemporaryUnavailableException exception) {
          secondAvailable = false;
        }

        if (firstAvailable && secondAvailable) {
          return accessibleResults.compare(firstValue, secondValue);
        } else {
          // When only one side is available and availableFirst is true, compare(available,
          // unavailable) is -1 and the reverse is 1. When neither side is available, the original
          // objects are compared by unavailableObjects.
          return firstAvailable
            ? (availableFirst ? -1 : 1)
            : secondAvailable
              ? (availableFirst ? 1 : -1)
              : unavailableObjects.compare(o1, o2);
        }
      }

      public void addObjectChangesListener(ObjectChangesListener listener) {
        // Registered on both part sorters, since compare may consult either one.
        accessibleResults.addObjectChangesListener(listener);
        unavailableObjects.addObjectChangesListener(listener);
      }

      public void removeObjectChangesListener(ObjectChangesListener listener) {
        accessibleResults.removeObjectChangesListener(listener);
        unavailableObjects.removeObjectChangesListener(listener);
      }

      public ObjectTransferState getObjectTransferState() {
        // Transfer state and transfer listeners come only from the function, not from the part
        // sorters.
        return function.getObjectTransferState();
      }

      public void addObjectTransferListener(ObjectTransferListener listener) {
        function.addObjectTransferListener(listener);
      }

      public void removeObjectTransferListener(ObjectTransferListener listener) {
        function.removeObjectTransferListener(listener);
      }
    };
  }
}

/*
 * Checks Sorters by sorting small lists through Comparators.backToComparator on the Swing event
 * thread. It covers where default sorters put null, layered sorters in which a later sorter breaks
 * the ties of an earlier one, and function sorters. A function sorter orders objects by an
 * attribute value, puts objects without a value first or last, and orders those with a fallback
 * sorter.
 */
package torn.omea.gui;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.sorters.ObjectSorter;

@Timeout(20)
class SortersTest {

  static List sorted(ObjectSorter sorter, Object... items) throws Exception {
    List list = new ArrayList(Arrays.asList(items));
    // invokeAndWait blocks until the sort has finished on the event thread, so the list is fully
    // sorted when it is returned.
    SwingUtilities.invokeAndWait(() -> list.sort(Comparators.backToComparator(sorter)));
    return list;
  }

  @Test
  void sortersOrderValuesAndFunctionResults() throws Exception {
    // Ascending puts null after the values, and descending puts it before them.
    assertEquals(Arrays.asList("a", "b", null), sorted(Sorters.default_ascending, null, "b", "a"));
    assertEquals(Arrays.asList(null, "b", "a"), sorted(Sorters.default_descending, "a", null, "b"));
    ObjectSorter layered = Sorters.layeres(Sorters.comparator(Spaces.javaClass(String.class), String.CASE_INSENSITIVE_ORDER),
        Sorters.default_descending);
    // Case-insensitive order ties "a" with "A" and "b" with "B"; the descending layer then breaks
    // each tie, putting "a" (97) before "A" (65).
    assertEquals(Arrays.asList("a", "A", "b", "B"), sorted(layered, "B", "A", "b", "a"));

    MemoryServerContext server = new MemoryServerContext(SCHEMA);
    ObjectCacheContext cache = new ObjectCacheContext(server);
    OmeaObjectId p1 = SCHEMA.person.getObjectId(1), p2 = SCHEMA.person.getObjectId(2),
        p8 = SCHEMA.person.getObjectId(8), p9 = SCHEMA.person.getObjectId(9);
    server.put(p1, "name", "Zoe");
    server.put(p2, "name", "Ann");
    // Loads the two named persons into the cache so their names can be read during the sort; p8
    // and p9 have no server data and give no name.
    cache.get(p1);
    cache.get(p2);
    ObjectFunctionModel name = Functions.converter(OmeaModels.createStaticSet(cache, "Person", Arrays.asList(p1, p2, p8, p9)), cache)
        .attribute("name");
    // Reverses the persons' default order, so p9 comes before p8.
    ObjectSorter byId = Sorters.comparator(Spaces.omeaPool(SCHEMA.person), Comparators.reverse(SCHEMA.person.getDefaultComparator()));
    // With true, named persons come first by name (Ann, Zoe), then the nameless p9 and p8 by byId;
    // with false, the nameless come first.
    assertEquals(Arrays.asList(p2, p1, p9, p8), sorted(Sorters.function(name, Sorters.default_ascending, true, byId), p8, p1, p9, p2));
    assertEquals(Arrays.asList(p9, p8, p2, p1), sorted(Sorters.function(name, Sorters.default_ascending, false, byId), p8, p1, p9, p2));
    // Layering a person-pool space with a String space gives Object as their common class.
    assertEquals(Object.class, Sorters.layeres(byId, layered).getSpace().commonClass());
  }
}

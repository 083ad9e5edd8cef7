/*
 * Builds the single test schema: groups with a parent, people with typed attributes, a group
 * reference and a parent, person-group pairs, and a dictionary of colors.
 */
package torn.omea;

import java.util.Date;

import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.StandardContextMetaData;

/**
 * The caller's schema shared by the tests: people in groups.
 */
public class TestSchema extends StandardContextMetaData {

  /**
   * The only instance; the constructor is private.
   */
  public static final TestSchema SCHEMA = new TestSchema();

  // transient: a deserialized schema resolves to the registered instance (readResolve)
  public final transient SimplePool group;
  public final transient SimplePool person;
  public final transient PairPool membership;
  public final transient SimplePool color;

  private TestSchema() {
    super("test-schema");
    group = createSimplePool("Group", String.class);
    group.addAttribute("title", String.class);
    group.addParentReference();

    person = createSimplePool("Person", Integer.class);
    person.addAttribute("name", String.class);
    person.addAttribute("age", Integer.class);
    person.addAttribute("active", Boolean.class);
    person.addAttribute("born", Date.class);
    // The trailing true makes code a read-only slot.
    person.addAttribute("code", String.class, true);
    person.addReference("group", group);
    person.addParentReference();

    // Pairs a person, under slot member, with a group, under slot team.
    membership = createPairPool("Membership", person, group, "member", "team");
    color = createDictionary("Color", String.class);
  }
}

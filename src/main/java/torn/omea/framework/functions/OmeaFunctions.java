/*
 * Static factories that build function trees: self returns the target id, reference and attribute
 * step through a slot, fixed yields a constant, and key extracts a simple id's key. The path
 * helpers turn dotted strings into chains of references that end in either a reference or an
 * attribute.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.util.TextUtils;

public class OmeaFunctions {
  public static OmeaIdFunction self(OmeaPool pool) {
    return new OmeaId(pool);
  }

  public static Reference reference(String slot, OmeaIdFunction source) {
    return new Reference(source, slot);
  }

  /**
   * Shorthand for a one-step reference that starts from the target itself.
   */
  public static OmeaIdFunction reference(OmeaPool pool, String slot) {
    return new Reference(self(pool), slot);
  }

  public static Attribute attribute(OmeaPool pool, String slot) {
    return new Attribute(self(pool), slot);
  }

  public static Attribute attribute(String slot, OmeaIdFunction source) {
    return new Attribute(source, slot);
  }

  public static OmeaIdFunction fixed(OmeaObjectId fixedId) {
    return new FixedOmeaId(fixedId);
  }

  /**
   * The overload is chosen by static type: an argument declared as OmeaObjectId picks the id
   * version above, and anything else picks this one.
   */
  public static OmeaFunctionModel fixed(Object value) {
    return new FixedValue(value);
  }

  public static OmeaFunctionModel key(OmeaIdFunction exp) {
    return new KeyOfSimpleObjectId(exp);
  }

  public static OmeaFunctionModel key(OmeaPool pool) {
    return new KeyOfSimpleObjectId(self(pool));
  }

  /**
   * Every segment but the last becomes a reference step, so "owner.address.city" gives self, then
   * owner, then address, then a final reference to city. A string without a dot gives a single
   * reference on self. When assertions are on, each step's constructor checks its slot against the
   * pool.
   */
  public static Reference path(OmeaPool source, String pathString) {
    String[] path = TextUtils.split(pathString, '.');

    OmeaIdFunction current = self(source);

    for (int i = 0, s = path.length - 1; i < s; i++) {
      current = reference(path[i], current);
    }

    String lastSlot = path[path.length - 1];

    return reference(lastSlot, current);
  }


  /**
   * Walks the path the same way, but reads the last segment as an attribute.
   */
  public static Attribute pathToAttribute(OmeaPool source, String pathString) {
    String[] path = TextUtils.split(pathString, '.');

    OmeaIdFunction current = self(source);

    for (int i = 0, s = path.length - 1; i < s; i++) {
      current = reference(path[i], current);
    }

    String lastSlot = path[path.length - 1];

    return attribute(lastSlot, current);
  }
}

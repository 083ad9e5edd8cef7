/*
 * Static factories that build the UI function models of this package and the fixed-value models,
 * so callers need not name the concrete classes.
 */
package torn.omea.gui.functions;

import java.text.Format;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

/**
 *  Toolbox containing UI functions
 */
public class Functions
{
  /**
   * Each call creates a new converter with its own trace and transfer support, so functions from
   * separate converters do not share fetch state.
   */
  public static OmeaToObjectFunctionConverter converter(OmeaObjectSetModel base,OmeaContext context)
  {
    return new OmeaToObjectFunctionConverter(base,context);
  }

  public static <K> ObjectFunctionModel<K,String> toString(final ObjectFunctionModel<K,?> master)
  {
    return new ToStringFunction<K>(master);
  }

  public static <K> ObjectFunctionModel<K,String> format(final ObjectFunctionModel<K,?> source,final Format format)
  {
    return new FormatFunction<K>(source,format);
  }

  public static <V> ObjectFunctionModel<Object,V> fixed(final V value)
  {
    return new FixedFunction<V>(value);
  }

  /**
   * Unlike fixed, this passes the result space explicitly, pairing the null value with
   * Spaces.onlyNull.
   */
  public static ObjectFunctionModel<Object,?> fixedNull()
  {
    return new FixedFunction<Object>(null,Spaces.onlyNull);
  }
}

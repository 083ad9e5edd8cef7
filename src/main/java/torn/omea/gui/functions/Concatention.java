/*
 * Builds one string per input object: the source model maps the object to a root, each element
 * model maps that root to a value, and the non-null values are appended in array order.
 */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.TemporaryUnavailableException;

/**
 *  Model computing concatention of strings produced by submodels computed from source object 
 */
public class Concatention extends UIFunction
{
  private final ObjectFunctionModel source;
  private final ObjectFunctionModel [] elements;

  public Concatention(ObjectFunctionModel source, ObjectFunctionModel... elements)
  {
    // The parameter space is taken from the source, so callers pass the same objects they would
    // pass to source; the result space is always String.
    super(source.getParameterSpace(),Spaces.javaClass(String.class));
    this.source = source;
    this.elements = elements;
  }

  public Object getResult(Object object) throws TemporaryUnavailableException
  {
    // Elements receive the source's result, not the original object; a
    // TemporaryUnavailableException from the source or any element propagates and the partial
    // string is dropped.
    Object root = source.getResult(object);
    StringBuffer buffer = new StringBuffer(128);
    for (ObjectFunctionModel element : elements)
    {
      Object value = element.getResult(root);
      // Null values add nothing, so if every element yields null the result is "" rather than
      // null.
      if (value!=null) buffer.append(value);
    }
    return buffer.toString();
  }
}

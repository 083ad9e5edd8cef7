/*
 * Abstract read-only base for models whose parameter and result spaces are fixed at construction.
 * A subclass only has to supply getResult. Updates and listener registration are no-ops here, so a
 * subclass that does not override them never delivers change events. Transfer state and listeners
 * come from ObjectTransferSupport.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.TemporaryUnavailableException;

/**
 *  Base class for UI functions, that is functions of domain objects presented to user
 */
public abstract class UIFunction<O, V> extends ObjectTransferSupport implements ObjectFunctionModel<O, V>
{
  private final ObjectSpace parameterSpace;
  private final ObjectSpace resultSpace;

  /**
   * The constructor is protected, so only subclasses such as Concatention choose the two spaces.
   */
  protected UIFunction(ObjectSpace parameterSpace, ObjectSpace resultSpace)
  {
    this.parameterSpace = parameterSpace;
    this.resultSpace = resultSpace;
  }

  public abstract V getResult(O object) throws TemporaryUnavailableException;

  public ObjectSpace getParameterSpace()
  {
    return parameterSpace;
  }

  public ObjectSpace getResultSpace()
  {
    return resultSpace;
  }

  /**
   * Always false, matching the no-op updateResult below.
   */
  public boolean isEditable()
  {
    return false;
  }

  public void updateResult(O object, Object value)
  {
    //  Currently unsupported
  }

  public void addObjectChangesListener(ObjectChangesListener<? super O> l)
  {
    //  Currently unsupported
  }

  public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
  {
    //  Currently unsupported
  }
}

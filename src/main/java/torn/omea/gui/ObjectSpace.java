package torn.omea.gui;

/** Domain of objects a model works on. */
public interface ObjectSpace {

  boolean isValid(Object object);

  Class commonClass();

}

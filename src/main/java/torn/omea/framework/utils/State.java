/*
 * Keeps a registry of constant states for each subclass: each subclass instance registers itself
 * when it is constructed. Lookups by code, and deserialization, return the registered instance
 * rather than a new one. Equality and hashing depend only on the concrete class and the code, so a
 * looked-up or deserialized value matches its registered constant.
 */
package torn.omea.framework.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class State implements Serializable {

  /**
   * Transient, so after deserialization it is restored from the matching registered state, or set
   * to the code when none matches.
   */
  private transient String name;
  private final String code;

  /**
   * Maps each subclass to its instances in construction order; base State instances are never
   * added.
   */
  private static final HashMap states = new HashMap(1);

//------------------------------------------------------------------------------

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  protected State(String name, String code) {
    this.name = name;
    this.code = code;

    if (getClass() == State.class) return;
    List myStates;
    synchronized(states) {
      myStates = (ArrayList)states.get(getClass());
      if (myStates == null) states.put(getClass(), myStates = new ArrayList(4));
    }
    myStates.add(this);
  }

  public String toString() {
    return name;
  }

  public int hashCode() {
    return getClass().hashCode() + code.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    return code.equals(((State)obj).code);
  }

  protected static List getAll(Class cls) {
    ArrayList myStates;
    synchronized(states) {
      myStates = (ArrayList)states.get(cls);
    }
    return myStates == null ?
      Collections.EMPTY_LIST :
      Collections.unmodifiableList(myStates);
  }

//------------------------------------------------------------------------------

  protected Object readResolve() {

    // Loading the class by name runs its static initializers, so constants declared there are
    // registered before the search below.
    try {
      Class.forName(getClass().getName());
    }
    catch (ClassNotFoundException cnfx) {
      // signore, to jest możliwe
    }

    ArrayList myStates;
    synchronized(states) {
      myStates = (ArrayList)states.get(getClass());
    }
    if (myStates == null) {
      name = code;
      return this;
    }
    State state;
    // Returning the registered instance keeps == comparisons against the constants working after
    // deserialization.
    for (int i = myStates.size() - 1; i >= 0; i--) {
      state = (State)myStates.get(i);
      if (state.equals(this)) return state;
    }

    name = code;
    return this;
  }

//------------------------------------------------------------------------------

  public static State getState(Class cls, String code) {

    try {
      Class.forName(cls.getName());
    }
    catch (ClassNotFoundException cnfx) {
      // signore, to jest możliwe
    }

    ArrayList myStates;
    synchronized(states) {
      myStates = (ArrayList)states.get(cls);
    }
    // An unknown class or code yields an unregistered base State named by its code; it equals no
    // subclass instance because equals compares classes.
    if (myStates == null) return new State(code, code);
    State state;
    for (int i = myStates.size() - 1; i >= 0; i--) {
      state = (State)myStates.get(i);
      if (state.getCode().equals(code)) return state;
    }

    return new State(code, code);
  }
}

/*
 * Factory of ObjectSpace values. It offers fixed spaces that accept anything or only null, and
 * builders for a pool's ids, for instances of a Java class, and for a single value.
 */
package torn.omea.gui.models;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;

public class Spaces {

    /** Every object, null included. */
    public static final ObjectSpace anything = new ObjectSpace() {
        public boolean isValid(Object object) {
            return true;
        }

        public Class commonClass() {
            return Object.class;
        }
    };

    public static final ObjectSpace onlyNull = new ObjectSpace() {
        public boolean isValid(Object object) {
            // Accepts only null; commonClass stays Object, since null has no class of its own.
            return object == null;
        }

        public Class commonClass() {
            return Object.class;
        }
    };

    /** Ids of the objects of the pool. */
    public static ObjectSpace omeaPool(OmeaPool pool) {
        return new OmeaPoolSpace(pool);
    }

    public static ObjectSpace javaClass(final Class clazz) {
        return new ObjectSpace() {
            public boolean isValid(Object object) {
                // isInstance is false for null, so this space, unlike anything, excludes null.
                return clazz.isInstance(object);
            }

            public Class commonClass() {
                return clazz;
            }
        };
    }

    /** Only objects equal to the value. */
    public static ObjectSpace singleton(Object value) {
        return new SingletonPresentation<Object>(value);
    }
}

package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;

import torn.omea.framework.utils.State;
import torn.omea.utils.JavaUtils;

/**
 * Klasa odpowiedzialna za formatowanie typów na
 * postać zrozumiałą przez SQL'a oraz odczytywanie
 * typów z SQL'a.
 */
public class SQLTypeHandlers {
    public static final String NULL = "NULL";

    public static final SQLTypeHandler stringHandler =
            new SQLTypeHandler() {
                public Class getOmeaClass() {
                    return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
                }

                public Class getSQLClass() {
                    return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
                }

                public void formatValue(Object object, SQLOutput output) {
                    output.putText(object == null ? NULL : formatString((String) object));
                }

                public Object resolveSQL(Object value) {
                    return value;
                }
            };

	public static final SQLTypeHandler bigDecimalHandler =
		new NumericTypeHandler(
            SQLTypeHandlers.bigDecimalClass == null ? SQLTypeHandlers.bigDecimalClass = loadClass("java.math.BigDecimal") : SQLTypeHandlers.bigDecimalClass);
	public static final SQLTypeHandler doubleHandler =
		new NumericTypeHandler(
            SQLTypeHandlers.doubleClass == null ? SQLTypeHandlers.doubleClass = loadClass("java.lang.Double") : SQLTypeHandlers.doubleClass);
	public static final SQLTypeHandler integerHandler =
		new NumericTypeHandler(
            SQLTypeHandlers.integerClass == null ? SQLTypeHandlers.integerClass = loadClass("java.lang.Integer") : SQLTypeHandlers.integerClass);
	public static final SQLTypeHandler longHandler =
		new NumericTypeHandler(
            SQLTypeHandlers.longClass == null ? SQLTypeHandlers.longClass = loadClass("java.lang.Long") : SQLTypeHandlers.longClass);

	public static final SQLTypeHandler bigIntegerHandler =
		new NumericTypeHandler(
            SQLTypeHandlers.bigIntegerClass == null ? SQLTypeHandlers.bigIntegerClass = loadClass("java.math.BigInteger") : SQLTypeHandlers.bigIntegerClass)
        {
            public Class getSQLClass() {
                return bigDecimalClass == null ? bigDecimalClass = loadClass("java.math.BigDecimal") : bigDecimalClass;
            }
            public Object resolveSQL(Object value) {
                BigDecimal bd = (BigDecimal) value;
                if(bd == null)
                    return null;
                if(bd.scale() != 0)
                    throw new RuntimeException("Cannot retrieve BigInteger value");
                return bd.unscaledValue();
            }
        };

	public static final SQLTypeHandler booleanHandler =
		new SQLTypeHandler() {
            public void formatValue(Object object, SQLOutput output) {
                output.putText(object == null ? "'N'" : ((Boolean) object).booleanValue() ? "'Y'" : "'N'");
            }

            public Object resolveSQL(Object value) {
                if(!(value instanceof String))
                    return Boolean.FALSE;
                String text = (String) value;
                if(text.length() != 1)
                    return Boolean.FALSE;
                char c = text.charAt(0);
                switch(c) {
                    case 'Y':
                    case 'y':
                    case 'T':
                    case 't':
                        return true;
                    default:
                        return false;
                }
            }

            public Class getOmeaClass() {
                return booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass;
            }

            public Class getSQLClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }
        };

    private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private static final String sqlDateFormatString = "DD/MM/YYYY";

	public static final SQLTypeHandler oracleDateHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return utilDateClass == null ? utilDateClass = loadClass("java.util.Date") : utilDateClass;
            }

            public Class getSQLClass() {
                return sqlDateClass == null ? sqlDateClass = loadClass("java.sql.Date") : sqlDateClass;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                StringBuffer buff = new StringBuffer(64);
                buff.append("to_date('");
                synchronized(sqlDateFormat) {
                    sqlDateFormat.format(object, buff, new FieldPosition(0));
                }
                buff.append("', '");
                buff.append(sqlDateFormatString);
                buff.append("')");
                output.putText(buff.toString());
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };


    private static final SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private static final String sqlTimeFormatString = "HH24:Mi:SS";

	/**
		Operuje na obiektach klasy {@link java.sql.Time}
	 */
	public static final SQLTypeHandler oracleTimeHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return utilDateClass == null ? utilDateClass = loadClass("java.util.Date") : utilDateClass;
            }

            public Class getSQLClass() {
                return sqlTimeClass == null ? sqlTimeClass = loadClass("java.sql.Time") : sqlTimeClass;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                StringBuffer buff = new StringBuffer(64);
                buff.append("to_date('");
                synchronized(sqlTimeFormat) {
                    sqlTimeFormat.format(object, buff, new FieldPosition(0));
                }
                buff.append("', '");
                buff.append(sqlTimeFormatString);
                buff.append("')");
                output.putText(buff.toString());
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    private static final SimpleDateFormat sqlTimestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private static final String sqlTimestampFormatString = "DD/MM/YYYY HH24:Mi:SS";

	/**
		Operuje na obiektach klasy {@link java.sql.Timestamp}
	 */
	public static final SQLTypeHandler oracleTimestampHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return utilDateClass == null ? utilDateClass = loadClass("java.util.Date") : utilDateClass;
            }

            public Class getSQLClass() {
                return sqlTimestampClass == null ? sqlTimestampClass = loadClass("java.sql.Timestamp") : sqlTimestampClass;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                StringBuffer buff = new StringBuffer(64);
                buff.append("to_date('");
                synchronized(sqlTimestampFormat) {
                    sqlTimestampFormat.format(object, buff, new FieldPosition(0));
                }
                buff.append("', '");
                buff.append(sqlTimestampFormatString);
                buff.append("')");
                output.putText(buff.toString());
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionDateHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return utilDateClass == null ? utilDateClass = loadClass("java.util.Date") : utilDateClass;
            }

            public Class getSQLClass() {
                return sqlDateClass == null ? sqlDateClass = loadClass("java.sql.Date") : sqlDateClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(value == null ? null : new java.sql.Date(((java.util.Date) value).getTime()));
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionTimestampHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return utilDateClass == null ? utilDateClass = loadClass("java.util.Date") : utilDateClass;
            }

            public Class getSQLClass() {
                return sqlTimestampClass == null ? sqlTimestampClass = loadClass("java.sql.Timestamp") : sqlTimestampClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(value == null ? null : new java.sql.Timestamp(((java.util.Date) value).getTime()));
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionStringHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            public Class getSQLClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionStringHandlerNoEmpty =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            public Class getSQLClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            private final String uniqueText = "$// this is workaround to mssql bug: error while reading empty field";

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(JavaUtils.isEmpty((String) value) ? uniqueText : value);
            }

            public Object resolveSQL(Object value) {
                if(JavaUtils.eq(uniqueText, value))
                    return "";
                return value;
            }
        };

    public static SQLTypeHandler questionBytesHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return byteArrayClass == null ? byteArrayClass = loadClass("[B") : byteArrayClass;
            }

            public Class getSQLClass() {
                return byteArrayClass == null ? byteArrayClass = loadClass("[B") : byteArrayClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };


    public static SQLTypeHandler clobHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            public Class getSQLClass() {
                return clobClass == null ? clobClass = loadClass("java.sql.Clob") : clobClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putClob((String) value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler blobHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return byteArrayClass == null ? byteArrayClass = loadClass("[B") : byteArrayClass;
            }

            public Class getSQLClass() {
                return blobClass == null ? blobClass = loadClass("java.sql.Blob") : blobClass;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putBlob((byte[]) value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

	private static class NumericTypeHandler implements SQLTypeHandler {
        private final Class clazz;

        public Class getOmeaClass() {
			return clazz;
		}
		public Class getSQLClass() {
			return clazz;
		}
		public void formatValue(Object object, SQLOutput output) {
			output.putText(object == null ? NULL : object.toString());
		}

        public Object resolveSQL(Object value) {
            return value;
        }

        protected NumericTypeHandler(Class clazz) {
            this.clazz = clazz;
        }
	}

    public static String formatString(String text) {
        if(text.indexOf('\'') == -1)
            return '\'' + text + '\'';
        // Apostrophes are present, have to be doubled.
        StringBuffer buff = new StringBuffer(text.length() + 10);

        buff.append('\'');
        for(int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\'')
                buff.append("''");
            else
                buff.append(c);
        }
        buff.append('\'');
        return buff.toString();
    }

    public static SQLTypeHandler createStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return omeaStateClass == null ? omeaStateClass = loadClass("torn.omea.framework.utils.State") : omeaStateClass;
            }

            public Class getSQLClass() {
                return stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass;
            }

            public void formatValue(Object object, SQLOutput output) {
                output.putText(object == null ? NULL : formatString(((State) object).getCode()));
            }

            public Object resolveSQL(Object value) {
                return value == null ? null : State.getState(stateClass, (String) value);
            }
        };
    }

    static Class stringClass;
    static Class bigDecimalClass;
    static Class doubleClass;
    static Class integerClass;
    static Class longClass;
    static Class bigIntegerClass;
    static Class booleanClass;
    static Class utilDateClass;
    static Class sqlDateClass;
    static Class sqlTimeClass;
    static Class sqlTimestampClass;
    static Class omeaStateClass;
    static Class byteArrayClass;
    static Class clobClass;
    static Class blobClass;

    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                Error error = new NoClassDefFoundError();
                throw (NoClassDefFoundError)error.initCause(e);
            }
        } catch (Throwable x) { throw rethrow(x); }
    }

     private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
     }

}

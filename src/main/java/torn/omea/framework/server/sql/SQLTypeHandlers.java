/*
 * Supplies shared SQLTypeHandler instances that move values between application objects and SQL,
 * each reporting its application class and SQL class. On the way out, formatValue sends a value to
 * an SQLOutput in one of four forms: literal SQL text through putText, a bound parameter through
 * putParameter, a clob, or a blob. On the way back, resolveSQL turns a column value into the
 * application value. Literal handlers quote strings with formatString, print numbers with
 * toString, write booleans as 'Y'/'N' and wrap dates in Oracle to_date calls. The date formatters
 * are shared static SimpleDateFormat objects, so each use locks on its formatter.
 */
package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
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
    /**
     * Unquoted SQL keyword written in place of a null value by several handlers here and by
     * SimpleIdentityMapper.values.
     */
    public static final String NULL = "NULL";

    public static final SQLTypeHandler stringHandler =
            new SQLTypeHandler() {
                public Class getOmeaClass() {
                    return String.class;
                }

                public Class getSQLClass() {
                    return String.class;
                }

                public void formatValue(Object object, SQLOutput output) {
                    // Null becomes the bare keyword; any other text is quoted with apostrophes
                    // doubled, e.g. it's becomes 'it''s'.
                    output.putText(object == null ? NULL : formatString((String) object));
                }

                public Object resolveSQL(Object value) {
                    return value;
                }
            };

	/**
	 * Each numeric handler uses the same class on both sides and writes the value unquoted through
	 * its toString.
	 */
	public static final SQLTypeHandler bigDecimalHandler =
		new NumericTypeHandler(
            BigDecimal.class);
	public static final SQLTypeHandler doubleHandler =
		new NumericTypeHandler(
            Double.class);
	public static final SQLTypeHandler integerHandler =
		new NumericTypeHandler(
            Integer.class);
	public static final SQLTypeHandler longHandler =
		new NumericTypeHandler(
            Long.class);

	/**
	 * BigInteger values come back from SQL as BigDecimal, so the SQL class and resolveSQL are
	 * overridden.
	 */
	public static final SQLTypeHandler bigIntegerHandler =
		new NumericTypeHandler(
            BigInteger.class)
        {
            public Class getSQLClass() {
                return BigDecimal.class;
            }
            public Object resolveSQL(Object value) {
                BigDecimal bd = (BigDecimal) value;
                if(bd == null)
                    return null;
                // Only whole values with scale 0 convert: 120 gives unscaled value 120, while 12.5
                // (scale 1) or 1.2E+2 (scale -2) throw.
                if(bd.scale() != 0)
                    throw new RuntimeException("Cannot retrieve BigInteger value");
                return bd.unscaledValue();
            }
        };

	public static final SQLTypeHandler booleanHandler =
		new SQLTypeHandler() {
            public void formatValue(Object object, SQLOutput output) {
                // Null is written as 'N', so a stored null and a stored false read back the same.
                output.putText(object == null ? "'N'" : ((Boolean) object).booleanValue() ? "'Y'" : "'N'");
            }

            public Object resolveSQL(Object value) {
                // Null and non-string values read as FALSE.
                if(!(value instanceof String))
                    return Boolean.FALSE;
                String text = (String) value;
                // Empty text and longer text such as "YES" read as false.
                if(text.length() != 1)
                    return Boolean.FALSE;
                char c = text.charAt(0);
                // Only Y, y, T and t mean true; 'N' and every other single character mean false.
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
                return Boolean.class;
            }

            public Class getSQLClass() {
                return String.class;
            }
        };

    /**
     * Java pattern; the Oracle pattern below must describe the same layout so to_date can parse
     * the text.
     */
    private static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    private static final String sqlDateFormatString = "DD/MM/YYYY";

	public static final SQLTypeHandler oracleDateHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return java.util.Date.class;
            }

            public Class getSQLClass() {
                return java.sql.Date.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                // Produces to_date('<day/month/year text>', 'DD/MM/YYYY').
                StringBuffer buff = new StringBuffer(64);
                buff.append("to_date('");
                // SimpleDateFormat keeps mutable state and is shared by all callers, so formatting
                // is serialized on the formatter.
                synchronized(sqlDateFormat) {
                    // The FieldPosition argument is required by the API; its result is not used.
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


    /**
     * Java time pattern matching the Oracle HH24:Mi:SS mask below.
     */
    private static final SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private static final String sqlTimeFormatString = "HH24:Mi:SS";

	/**
		Operuje na obiektach klasy {@link java.sql.Time}
	 */
	public static final SQLTypeHandler oracleTimeHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return java.util.Date.class;
            }

            public Class getSQLClass() {
                return java.sql.Time.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                StringBuffer buff = new StringBuffer(64);
                // A time of 13:05:09 yields to_date('13:05:09', 'HH24:Mi:SS'); the date part of
                // the value is not written.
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
                return java.util.Date.class;
            }

            public Class getSQLClass() {
                return java.sql.Timestamp.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                if(object == null) {
                    output.putText(NULL);
                    return;
                }
                // Writes date and time to the second, so milliseconds of the value are dropped.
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

    /**
     * The question handlers emit a ? placeholder with a bound parameter instead of literal text,
     * so no quoting is done.
     */
    public static SQLTypeHandler questionDateHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return java.util.Date.class;
            }

            public Class getSQLClass() {
                return java.sql.Date.class;
            }

            public void formatValue(Object value, SQLOutput output) {
                // Converts through epoch milliseconds into java.sql.Date; null is bound as a null
                // parameter.
                output.putParameter(value == null ? null : new java.sql.Date(((java.util.Date) value).getTime()));
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionTimestampHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return java.util.Date.class;
            }

            public Class getSQLClass() {
                return java.sql.Timestamp.class;
            }

            public void formatValue(Object value, SQLOutput output) {
                // Unlike the literal timestamp handler, the Timestamp built from getTime keeps
                // milliseconds.
                output.putParameter(value == null ? null : new java.sql.Timestamp(((java.util.Date) value).getTime()));
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler questionStringHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return String.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object value, SQLOutput output) {
                output.putParameter(value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    /**
     * Replaces empty strings with a marker text on write and maps that marker back to an empty
     * string on read.
     */
    public static SQLTypeHandler questionStringHandlerNoEmpty =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return String.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            private final String uniqueText = "$// this is workaround to mssql bug: error while reading empty field";

            public void formatValue(Object value, SQLOutput output) {
                // When JavaUtils.isEmpty reports the value empty, the marker is bound instead; the
                // value must be a String or the cast fails.
                output.putParameter(JavaUtils.isEmpty((String) value) ? uniqueText : value);
            }

            public Object resolveSQL(Object value) {
                // Any stored value equal to the marker reads back as "", including one that was
                // not written by this handler.
                if(JavaUtils.eq(uniqueText, value))
                    return "";
                return value;
            }
        };

    public static SQLTypeHandler questionBytesHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return byte[].class;
            }

            public Class getSQLClass() {
                return byte[].class;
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
                return String.class;
            }

            public Class getSQLClass() {
                return java.sql.Clob.class;
            }

            public void formatValue(Object value, SQLOutput output) {
                // Text is handed to putClob; how it is bound is up to the SQLOutput
                // implementation.
                output.putClob((String) value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

    public static SQLTypeHandler blobHandler =
		new SQLTypeHandler() {
            public Class getOmeaClass() {
                return byte[].class;
            }

            public Class getSQLClass() {
                return java.sql.Blob.class;
            }

            public void formatValue(Object value, SQLOutput output) {
                // Bytes are handed to putBlob; how they are bound is up to the SQLOutput
                // implementation.
                output.putBlob((byte[]) value);
            }

            public Object resolveSQL(Object value) {
                return value;
            }
        };

	/**
	 * Handler that uses one class on both sides; its constructor is protected so that
	 * bigIntegerHandler can subclass it anonymously.
	 */
	private static class NumericTypeHandler implements SQLTypeHandler {
        private final Class clazz;

        public Class getOmeaClass() {
			return clazz;
		}
		public Class getSQLClass() {
			return clazz;
		}
		public void formatValue(Object object, SQLOutput output) {
			// No quoting is needed for numbers: Integer 7 becomes 7 and Double 1.5 becomes 1.5.
			output.putText(object == null ? NULL : object.toString());
		}

        public Object resolveSQL(Object value) {
            return value;
        }

        protected NumericTypeHandler(Class clazz) {
            this.clazz = clazz;
        }
	}

    /**
     * Wraps text in single quotes and doubles each inner apostrophe; the callers in this class
     * pass only non-null text.
     */
    public static String formatString(String text) {
        if(text.indexOf('\'') == -1)
            return '\'' + text + '\'';
        // Apostrophes are present, have to be doubled.
        StringBuffer buff = new StringBuffer(text.length() + 10);

        // Example: a'b gives 'a''b'; the 10 extra characters of capacity leave room for the quotes
        // and a few doubled apostrophes, and the buffer grows if more are needed.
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

    /**
     * Builds a handler for one State subclass: it stores the state's code as quoted text and
     * resolves text back through State.getState with the captured stateClass.
     */
    public static SQLTypeHandler createStateHandler(final Class stateClass) {
        return new SQLTypeHandler() {
            public Class getOmeaClass() {
                return State.class;
            }

            public Class getSQLClass() {
                return String.class;
            }

            public void formatValue(Object object, SQLOutput output) {
                output.putText(object == null ? NULL : formatString(((State) object).getCode()));
            }

            public Object resolveSQL(Object value) {
                return value == null ? null : State.getState(stateClass, (String) value);
            }
        };
    }

}

package torn.omea.framework.server.sql;

/**
 * Sposób mapowania wartości danego typu pomiędzy Omea a SQL-em
 */
public interface SQLTypeHandler {
	/**
	 * Klasa wartości po stronie Omea
	 */
	Class getOmeaClass();

	/**
	 * Klasa wartości odczytywanej z bazy danych
	 */
	Class getSQLClass();

	/**
	 * Zapisuje wartość w postaci zrozumiałej dla SQL-a
	 */
	void formatValue(Object value, SQLOutput output);

	/**
	 * Przekształca wartość odczytaną z bazy danych na wartość Omea
	 */
	Object resolveSQL(Object value);
}

package torn.omea.framework.server.sql;

/**
 * Sposób mapowania atrybutu obiektu na kolumnę tabeli
 */
public interface SQLAttribute {
	/**
	 * Nazwa kolumny (bez aliasu)
	 */
	String getColumnName();

	/**
	 * Kolumny atrybutu w postaci do wstawienia do zapytania
	 */
	String columns();

	SQLTypeHandler getHandler();
}

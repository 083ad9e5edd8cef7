package torn.omea.framework.server.sql;

/**
 * Odbiorca pojedynczej wartości zapisywanej do SQL-a: jako tekst wstawiony
 * do zapytania albo jako parametr "?" (w tym CLOB i BLOB)
 */
public interface SQLOutput {
	void putText(String text);

	void putParameter(Object param);

	void putClob(String clob);

	void putBlob(byte[] blob);
}

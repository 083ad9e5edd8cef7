package torn.omea.framework.server.sql;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

/**
 * Sposób mapowania identyfikatora obiektu na kolumny klucza głównego tabeli
 */
public interface SQLPrimaryKey {
	/**
	 * Dodaje do zapytania (oddzielone przecinkami) kolumny klucza aliasu bieżącego
	 */
	void aliasColumns(SQLQueryBuilder query);

	/**
	 * Odczytuje identyfikator z wiersza wyniku, począwszy od kolumny position,
	 * przesuwając position za odczytane kolumny
	 */
	Object readValue(Object[] row, Int position);

	/**
	 * Lista nazw kolumn klucza (bez aliasu)
	 */
	String columns();

	/**
	 * Lista wartości kolumn klucza dla podanego identyfikatora
	 */
	String values(Object value, SQLTarget target, OmeaObjectId newObject);

	/**
	 * Warunek równości kolumn klucza z wartościami podanego identyfikatora
	 */
	String columnsValues(Object value, SQLTarget target, OmeaObjectId newObject);

	/**
	 * Kolumna klucza kwalifikowana podanym aliasem
	 */
	String getSingleValue(String alias);

	void isEqual(SQLQueryBuilder query, String alias, OmeaObjectId otherKey);

	void isEqual(SQLQueryBuilder query, String alias, String otherAlias);

	void isOneOf(SQLQueryBuilder query, String alias, Collection keys);
}

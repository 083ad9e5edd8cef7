package torn.omea.framework.server.sql;

/**
 * Sposób mapowania referencji obiektu na kolumnę tabeli
 */
public interface SQLReference {
	/**
	 * Otwiera podzapytanie po obiektach wskazywanych przez referencję i
	 * przełącza zapytanie na ich alias
	 */
	void openReference(SQLQueryBuilder query);

	void closeReference(SQLQueryBuilder query);

	/**
	 * Otwiera podzapytanie po obiektach wskazujących referencją na obiekt
	 * aliasu bieżącego i przełącza zapytanie na ich alias
	 */
	void openReversedReference(SQLQueryBuilder query);

	void closeReversedReference(SQLQueryBuilder query);

	/**
	 * Warunek pustej referencji dla aliasu bieżącego
	 */
	void isNull(SQLQueryBuilder query);
}

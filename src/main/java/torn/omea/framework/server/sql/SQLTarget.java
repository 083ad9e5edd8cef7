package torn.omea.framework.server.sql;

/**
 * Miejsce docelowe operacji zapisu: zbiera kolejne polecenia SQL wraz z ich
 * parametrami "?"
 */
public interface SQLTarget {
	/**
	 * Dodaje wartość kolejnego parametru "?" następnego polecenia
	 */
	void addQuestionValueToNextBatch(Object value);

	/**
	 * Przekazuje treść polecenia; należą do niego wszystkie parametry dodane
	 * przed nim (od poprzedniego polecenia), w kolejności wystąpienia w tekście
	 */
	void addBatch(String statement);
}

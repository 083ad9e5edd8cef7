package torn.omea.framework.server.sql;

import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.AttributeCompare;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.omea.framework.utils.State;

/**
 * Baza SQL, zawiera definicje tabel oraz podległe im obiekty i podstawowe procedury
 * odpowiedzialne za tworzenie zapytań
 */
public abstract class SQLDatabase {
	/**
	 * Maksymalna liczba obiektów w jednym zapytaniu "IN ()"
	 */
	public static final int IN_QUERY_MAX_SET_SIZE = 50;

	/*==================================================================*/
	/* Fields                                                           */
	/*==================================================================*/

	private HashMap tables = new HashMap();

	/*==================================================================*/
	/* Methods                                                          */
	/*==================================================================*/

	/**
	 * Zwraca obiekt definiujący sposób mapowania obiektów danej kolekcji
	 */
	public SQLTable getTable(OmeaPool pool) {
		// Returns null for a pool that has no registered table.
		return (SQLTable) tables.get(pool);
	}

	/**
	 * Zwraca obiekt definiujący sposób mapowania referencji podanego atrybutu
	 */
	public SQLReference getSQLReference(Reference ref) {
		// The mapping is taken from the table of the pool the reference starts in, not the pool it
		// points to.
		return getTable(ref.getSource().getResultPool()).getReferenceMapper(ref.getSlot());
	}

	/**
	 * Dodaje mapowanie tabeli i ustawia jej właściciela (this)
	 */
	public void addTable(SQLTable mapping) {
		// A second mapping for the same pool replaces the first.
		tables.put(mapping.getPool(), mapping);

		mapping.setOwner(this);
	}

	/**
	 * Przygotowuje zapytanie odczytujące obiekty i dodaje do niego klauzulę WHERE
	 */
	public SQLQueryBuilder getSQLQueryBuilderForRead(Query query) throws OmeaException {
		SQLTable table = getTable(query.getPool());
		SQLQueryBuilder builder = table.getSQLQueryBuilderForRead();

		addWhereClause(builder, table, query);

		return builder;
	}

	/**
	 * Przygotowuje zapytanie zliczające obiekty i dodaje do niego klauzulę WHERE
	 */
	public SQLQueryBuilder getSQLQueryBuilderForCount(Query query) throws OmeaException {
		SQLTable table = getTable(query.getPool());
		SQLQueryBuilder builder = table.getSQLQueryBuilderForCount();

		addWhereClause(builder, table, query);

		return builder;
	}

	/**
	 * Dodaje klauzule WHERE do zapytania
	 */
	private void addWhereClause(SQLQueryBuilder builder, SQLTable table,
					Query query) throws OmeaException {
		// If the table has a filter, it is wrapped in parentheses so that an "or" inside it cannot
		// bind to the query condition. For example, filter "a=1 or b=2" and condition "c=3" give
		// "(a=1 or b=2) and (c=3)".
		builder.append(" where ");

		String filter = table.getFilter();

		if (filter != null) {
			//WHERE (filtr i tam dowolny warunek SQL-owy) and (zapytanie warunki)
			builder.append('(').append(filter).append(") and (");
		}

		appendSQLCondition(builder, query);

		if (filter != null)
			builder.append(')');


	}

	/**
	 * Zwraca wyrażenie SQL zamieniające wartość kolumny na wielkie litery, używane przy
	 * LIKE bez rozróżniania wielkości liter; domyślnie null
	 */
	public String toUpper(String columnName) {
		// The returned text is appended as is before " like ". The template itself is upper-cased
		// in Java to match.
		return null;
	}

	/**
	 * Przekształca podany warunek zapytania w warunek SQL, dodaje go do zapytania
	 */
	private void appendSQLCondition(SQLQueryBuilder builder, Query query) throws OmeaException {
		//AND
		if (query instanceof Conjunction) {
			// Each operand is parenthesised so nested "and" and "or" keep their precedence.
			builder.append('(');
			appendSQLCondition(builder, ((Conjunction) query).getA());
			builder.append(") and (");
			appendSQLCondition(builder, ((Conjunction) query).getB());
			builder.append(')');

			//OR
		} else if (query instanceof Alternative) {
			builder.append('(');
			appendSQLCondition(builder, ((Alternative) query).getA());
			builder.append(") or (");
			appendSQLCondition(builder, ((Alternative) query).getB());
			builder.append(')');

			//Szukany obiekt
		} else if (query instanceof ObjectIdentity) {
			SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();

			keyMapper.isEqual(builder, builder.getCurrentAlias(), ((ObjectIdentity) query).getId());

			//Wiele szukanych obiektów
		} else if (query instanceof ObjectIdentities) {
			SQLPrimaryKey keyMapper = getTable(query.getPool()).getKeyMapper();

			keyMapper.isOneOf(builder, builder.getCurrentAlias(), ((ObjectIdentities) query).getIds());

			//Stałe zapytanie
		} else if (query instanceof FixedQuery) {
			// The fixed query is evaluated once with no object. Its constant result becomes an
			// always-true or always-false SQL condition.
			builder.append(((FixedQuery) query).fits(null, null) ? "1=1" : "0=1");

			//Zanegowany warunek
		} else if (query instanceof Negative) {
			builder.append("not (");
			appendSQLCondition(builder, ((Negative) query).getA());
			builder.append(')');

			//LIKE
		} else if (query instanceof IsLike) {
			IsLike like = (IsLike) query;
			Attribute attr = (Attribute) like.getExp();

			openAliasTree(builder, attr.getSource(), false);

			SQLAttribute attribute
				= getTable(attr.getSource().getResultPool()).getAttributeMapper(attr.getSlot());

			if (like.isCaseSensitive()) {
				builder.append(attribute.getColumnName()).append(" like ").append(
					SQLTypeHandlers.formatString(like.getTemplate()));
			} else {
				builder.append(toUpper(attribute.getColumnName())).append(" like ").append(
					SQLTypeHandlers.formatString(like.getTemplate().toUpperCase()));
			}

			closeAliasTree(builder, attr.getSource(), false);

			//Równość obiektów wskazywanych przez dwie referencje
		} else if (query instanceof IdentityBranching) {
			IdentityBranching equality = (IdentityBranching) query;
			Reference left = equality.getLeft();
			Reference right = equality.getRight();

			// The starting alias is saved so both reference paths can be opened from the same
			// object.
			String lastAlias = builder.getCurrentAlias();

			openAliasTree(builder, left, false);

			// After this line, lastAlias holds the alias reached at the end of the left path, and
			// the current alias is back at the start for the right path.
			lastAlias = builder.switchAliasManually(lastAlias);

			openAliasTree(builder, right, false);

			getTable(left.getResultPool()).getKeyMapper().isEqual(builder,
				lastAlias, builder.getCurrentAlias());

			// The right path is closed before the left path's end alias is restored, so closing
			// the left path unwinds from where it ended.
			closeAliasTree(builder, right, false);

			builder.switchAliasManually(lastAlias);

			closeAliasTree(builder, left, false);

			//Porównanie atrybutu z innym atrybutem lub ze stałą wartością
		} else if (query instanceof AttributeCompare) {
			AttributeCompare compare = (AttributeCompare) query;
			Attribute left = compare.getLeft();
			OmeaFunctionModel right = compare.getRight();
			String lastAlias = builder.getCurrentAlias();

			openAliasTree(builder, left.getSource(), false);

			// The left attribute's column is qualified below by the alias at the end of its path.
			// The right path, if any, opens again from the query's own object.
			lastAlias = builder.switchAliasManually(lastAlias);

			if (right instanceof Attribute) {
				openAliasTree(builder, ((Attribute) right).getSource(), false);
			}

			SQLAttribute attribute = getTable(left.getSource().getResultPool()).
				getAttributeMapper(left.getSlot());

			builder.append(lastAlias + '.' + attribute.columns());

			// The concrete subclass picks the operator. IsEqual gives "=". BeforeDate gives "<",
			// or "<=" when canBeEqual. AfterDate gives ">", or ">=" when canBeEqual.
			if (query instanceof IsEqual) {
				builder.append('=');
			}

			if (query instanceof BeforeDate) {
				builder.append(((BeforeDate) query).canBeEqual() ? "<=" : "<");
			}

			if (query instanceof AfterDate) {
				builder.append(((AfterDate) query).canBeEqual() ? ">=" : ">");
			}

			if (right instanceof Attribute) {
				attribute
					= getTable(((Attribute) right).getSource().getResultPool()).
					getAttributeMapper(((Attribute) right).getSlot());

				builder.append(builder.getCurrentAlias() + '.' + attribute.columns());
			} else {
				// A non-attribute right side is cast to FixedValue. It is formatted by the left
				// attribute's handler so the literal or parameter matches the column's type.
				attribute.getHandler().formatValue(((FixedValue) right).getValue(), builder);
			}

			if (right instanceof Attribute) {
				closeAliasTree(builder, ((Attribute) right).getSource(), false);
			}

			builder.switchAliasManually(lastAlias);

			closeAliasTree(builder, left.getSource(), false);

			//Warunek na obiekcie wskazywanym przez referencję
		} else if (query instanceof RemoteQuery) {
			RemoteQuery remote = (RemoteQuery) query;

			openAliasTree(builder, remote.getPath(), false);

			appendSQLCondition(builder, remote.getRemote());

			closeAliasTree(builder, remote.getPath(), false);

			//Istnienie obiektu spełniającego warunek
		} else if (query instanceof ExistsQuery) {
			ExistsQuery exists = (ExistsQuery) query;

			// An existence test opens the path reversed, starting from the referenced end and
			// walking back toward the query's object.
			openAliasTree(builder, exists.getPath(), true);

			appendSQLCondition(builder, exists.getExistsQuery());

			closeAliasTree(builder, exists.getPath(), true);

			//Pusta referencja
		} else if (query instanceof NullReference) {
			Reference ref = ((NullReference) query).getPath();

			openAliasTree(builder, ref.getSource(), false);

			// The null test is made on the object that holds the reference. So only the path up to
			// the reference's source is opened, not the reference itself.
			getTable(ref.getSource().getResultPool()).getReferenceMapper(ref.getSlot()).isNull(builder);

			closeAliasTree(builder, ref.getSource(), false);

			//Nieobsługiwany typ zapytania
		} else {
			throw new OmeaException("Unsupported query: " + query.getClass().getName());
		}
	}

	/**
	 * Otwiera aliasy dla kolejnych referencji ścieżki
	 */
	private void openAliasTree(SQLQueryBuilder builder,
					OmeaIdFunction exp, boolean reversed) {
		// Recursion stops at the first non-Reference source, which is the start of the path.
		// Without reversal, hops open from the query's object outward. With reversal, the last
		// reference opens first and then its source. closeAliasTree undoes this in exactly the
		// opposite order, so aliases are destroyed last-opened first.
		if (exp instanceof Reference) {
			Reference reference = (Reference) exp;

			if (reversed) {
				getSQLReference(reference).openReversedReference(builder);
				openAliasTree(builder, reference.getSource(), reversed);
			} else {
				openAliasTree(builder, reference.getSource(), reversed);
				getSQLReference(reference).openReference(builder);
			}
		}
	}

	/**
	 * Zamyka aliasy otwarte dla kolejnych referencji ścieżki
	 */
	private void closeAliasTree(SQLQueryBuilder builder, OmeaIdFunction exp, boolean reversed) {
		if (exp instanceof Reference) {
			Reference reference = (Reference) exp;

			if (reversed) {
				closeAliasTree(builder, reference.getSource(), reversed);
				getSQLReference(reference).closeReversedReference(builder);
			} else {
				getSQLReference(reference).closeReference(builder);
				closeAliasTree(builder, reference.getSource(), reversed);
			}
		}
	}

	/**
	 * Odczytuje obiekt z wiersza wyniku zapytania
	 */
	public OmeaObject readObjectFromRow(OmeaPool pool, Object row[]) throws OmeaException {
		return getTable(pool).readObjectFromRow(row);
	}

	/**
	 * Wykonuje dla obiektu operację usunięcia, aktualizacji lub wstawienia
	 *
	 * @param object obiekt, którego dotyczy operacja
	 * @param target miejsce docelowe operacji
	 */
	public void sqlOperation(OmeaObject object, SQLTarget target) {
		// An object that neither is nor was permanent has nothing to write. Now-not-permanent
		// means delete, still-permanent means update, and newly permanent means insert.
		assert object.isPermanent() || object.wasPermanent();

		//Obiekt do usunięcia
		if (!object.isPermanent())
			getTable(object.getPool()).deleteOperation(object, target);
		else
			//Obiekt do aktualizacji
			if (object.wasPermanent())
				getTable(object.getPool()).updateOperation(object, target);
			else
				//Obiekt do dodania...
				getTable(object.getPool()).insertionOperation(object, target);
	}

	/**
	 * @return Zwraca nazwę tabeli dla danej kolekcji.
	 */
	public String getTableName(OmeaPool pool) {
		return getTable(pool).getTableName();
	}

	/**
	 * Zwraca sposób mapowania na bazę danych dla podstawowych typów oraz stanów
	 */
	protected SQLTypeHandler handler_generic(Class type) {
		// Classes are matched exactly, so primitive types such as int.class and subclasses do not
		// match. Any State subtype gets a newly created handler on each call.
		if (type == String.class)
			return SQLTypeHandlers.stringHandler;

		if (type == java.math.BigDecimal.class)
			return SQLTypeHandlers.bigDecimalHandler;

		if (type == java.math.BigInteger.class)
			return SQLTypeHandlers.bigIntegerHandler;

		if (type == Integer.class)
			return SQLTypeHandlers.integerHandler;

		if (type == Long.class)
			return SQLTypeHandlers.longHandler;

		if (type == Double.class)
			return SQLTypeHandlers.doubleHandler;

		if (type == Boolean.class)
			return SQLTypeHandlers.booleanHandler;

		if (State.class.isAssignableFrom(type))
			return SQLTypeHandlers.createStateHandler(type);

		throw new RuntimeException("Cannot get generic handler for class " + type);
	}

	/**
	 * Sposób mapowania daty i godziny
	 */
	protected abstract SQLTypeHandler handler_timestamp();

	/**
	 * Sposób mapowania daty (bez godziny)
	 */
	protected abstract SQLTypeHandler handler_date();

	/**
	 * Sposób mapowania dużych tekstów
	 */
	protected abstract SQLTypeHandler handler_largeText();

	/**
	 * Sposób mapowania dużych danych binarnych
	 */
	protected abstract SQLTypeHandler handler_largeBytes();
}

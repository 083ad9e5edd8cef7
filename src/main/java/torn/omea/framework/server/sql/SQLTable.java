/*
 * Maps one SimplePool onto one table: a key column, then attribute and reference columns in
 * declaration order. Declare the columns first. setOwner then picks type handlers and the key
 * mapper, which stay null until it is called. Reading builds a select in a fixed column order, and
 * readObjectFromRow consumes rows in that same order. Writing adds insert, update or delete
 * statements to an SQLTarget; values are either inline text or "?" placeholders whose values are
 * queued in the target in text order. ReferenceMapper emits nested "in (select ...)" subqueries
 * that follow a reference in either direction, switching the builder's alias while they are open.
 */
package torn.omea.framework.server.sql;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.util.Int;

/**
 * Mapowanie kolekcji SimplePool na jedną tabelę bazy danych: klucz główny w
 * jednej kolumnie, atrybuty i referencje w kolejnych kolumnach
 */
public class SQLTable {

	/*==================================================================*/
	/* Fields                                                           */
	/*==================================================================*/

	private final SimplePool pool;

	private final String tableName;

	private final String keyColumn;

	/** slot -> AttributeMapper, w kolejności deklaracji */
	private final LinkedHashMap attributes = new LinkedHashMap();

	/** slot -> ReferenceMapper, w kolejności deklaracji */
	private final LinkedHashMap references = new LinkedHashMap();

	/**
	 * Returned by getFilter; null means no extra condition.
	 */
	private String filter = null;

	/**
	 * Null until setOwner; handlerFor and getReferencedTable dereference it.
	 */
	private SQLDatabase owner = null;

	private SQLPrimaryKey keyMapper = null;

	/*==================================================================*/
	/* Declaration                                                      */
	/*==================================================================*/

	/**
	 * @param pool mapowana kolekcja
	 * @param tableName nazwa tabeli
	 * @param keyColumn kolumna klucza głównego
	 */
	public SQLTable(SimplePool pool, String tableName, String keyColumn) {
		this.pool = pool;
		this.tableName = tableName;
		this.keyColumn = keyColumn;
	}

	/**
	 * Mapuje atrybut kolekcji na kolumnę tabeli
	 */
	public void addAttribute(String slot, String column) {
		// Re-adding a slot replaces its mapper but keeps the slot's original position in the
		// LinkedHashMap.
		attributes.put(slot, new AttributeMapper(slot, column));
	}

	/**
	 * Mapuje referencję kolekcji na kolumnę tabeli (klucz obiektu wskazywanego)
	 */
	public void addReference(String slot, String column) {
		// The mapper looks up the referenced pool as it is built, so the slot must already be a
		// reference of the pool.
		references.put(slot, new ReferenceMapper(slot, column));
	}

	/**
	 * Ustawia dodatkowy warunek SQL, który muszą spełniać wiersze tabeli należące
	 * do kolekcji (null - brak warunku)
	 */
	public void setFilter(String sqlCondition) {
		this.filter = sqlCondition;
	}

	/*==================================================================*/
	/* Mapping                                                          */
	/*==================================================================*/

	public OmeaPool getPool() {
		return pool;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Ustawia bazę, do której należy tabela; dopiero wtedy znane są sposoby
	 * mapowania typów
	 */
	void setOwner(SQLDatabase owner) {
		this.owner = owner;

		// The key handler is chosen from the pool's key class.
		keyMapper = new SimpleIdentityMapper(this, keyColumn, handlerFor(pool.getKeyClass()));

		// Only attributes declared by now get a handler; an attribute added after this call keeps
		// a null handler.
		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			AttributeMapper mapper = (AttributeMapper) i.next();

			mapper.handler = handlerFor(pool.getAttributeClass(mapper.slot));
		}
	}

	/**
	 * Wybiera sposób mapowania typu spośród oferowanych przez bazę
	 */
	private SQLTypeHandler handlerFor(Class type) {
		// The order of checks matters. Exactly java.util.Date gets the date handler; subclasses
		// such as java.sql.Timestamp get the timestamp handler; byte[] gets large bytes; any other
		// type gets the generic handler.
		if (type == java.util.Date.class)
			return owner.handler_date();

		if (java.util.Date.class.isAssignableFrom(type))
			return owner.handler_timestamp();

		if (type == byte[].class)
			return owner.handler_largeBytes();

		return owner.handler_generic(type);
	}

	public SQLPrimaryKey getKeyMapper() {
		return keyMapper;
	}

	public SQLAttribute getAttributeMapper(String slot) throws OmeaException {
		// Returns null for a slot that was never mapped.
		return (SQLAttribute) attributes.get(slot);
	}

	public SQLReference getReferenceMapper(String slot) {
		return (SQLReference) references.get(slot);
	}

	/**
	 * Tabela kolekcji wskazywanej przez referencję
	 */
	private SQLTable getReferencedTable(ReferenceMapper reference) {
		// Resolved through the owner on every call, so the referenced pool must have its own table
		// registered there.
		return owner.getTable(reference.referencedPool);
	}

	/*==================================================================*/
	/* Reading                                                          */
	/*==================================================================*/

	/**
	 * Zapytanie "select klucz, atrybuty, referencje from tabela alias"
	 */
	public SQLQueryBuilder getSQLQueryBuilderForRead() throws OmeaException {
		SQLQueryBuilder builder = new SQLQueryBuilder(this);
		String alias = builder.getCurrentAlias();

		builder.append("select ");

		// Key columns come first, then attributes, then references. readObjectFromRow depends on
		// exactly this order.
		keyMapper.aliasColumns(builder);

		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			AttributeMapper attribute = (AttributeMapper) i.next();

			builder.appendCommaIfNeeded().append(alias + '.' + attribute.column);
			// Records the Java class expected for this column, in the same sequence as the select
			// list.
			builder.appendRequestedColumn(attribute.handler.getSQLClass());
		}

		for (Iterator i = references.values().iterator(); i.hasNext();) {
			ReferenceMapper reference = (ReferenceMapper) i.next();

			builder.appendCommaIfNeeded().append(alias + '.' + reference.column);
			// A reference column holds the referenced pool's key, so its expected class is that
			// pool's key class, which requires a SimplePool.
			builder.appendRequestedColumn(((SimplePool) getReferencedTable(reference).getPool()).getKeyClass());
		}

		builder.append(" from ").append(tableName).append(' ').appendCurrentAlias();

		return builder;
	}

	/**
	 * Zapytanie "select count(*) from tabela alias"
	 */
	public SQLQueryBuilder getSQLQueryBuilderForCount() throws OmeaException {
		SQLQueryBuilder builder = new SQLQueryBuilder(this);

		builder.append("select count(*) from ").append(tableName).append(' ').appendCurrentAlias();

		return builder;
	}

	/**
	 * Tworzy obiekt z wiersza wyniku zapytania przygotowanego przez
	 * getSQLQueryBuilderForRead (ta sama kolejność kolumn)
	 */
	public OmeaObject readObjectFromRow(Object[] row) throws OmeaException {
		// A shared cursor: each reader advances it past the columns it consumed. For a row of key,
		// name and town, the key reader moves it from 0 to 1, name is read at 1, and town at 2.
		Int pos = new Int(0);
		OmeaObjectId id = (OmeaObjectId) keyMapper.readValue(row, pos);
		// Loaded rows are created with exists set to true.
		OmeaObject object = pool.getFactory().createObject(id, true);

		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			AttributeMapper attribute = (AttributeMapper) i.next();

			object.setAttribute(attribute.slot, attribute.handler.resolveSQL(row[pos.value++]));
		}

		for (Iterator i = references.values().iterator(); i.hasNext();) {
			ReferenceMapper reference = (ReferenceMapper) i.next();
			SQLPrimaryKey referencedKey = getReferencedTable(reference).getKeyMapper();

			object.setReference(reference.slot, (OmeaObjectId) referencedKey.readValue(row, pos));
		}

		// Signing comes after every setter, since the factory makes signed objects read only.
		pool.getFactory().signObject(object);

		return object;
	}

	/*==================================================================*/
	/* Writing                                                          */
	/*==================================================================*/

	/**
	 * Zapisuje wartość atrybutu; parametry trafiają do target
	 */
	private String attributeValue(AttributeMapper attribute, OmeaObject object, SQLTarget target) {
		Object value = object.getAttribute(attribute.slot);

		// A null attribute is written as the NULL text and queues no parameter.
		if (value == null)
			return SQLTypeHandlers.NULL;

		TargetOutput output = new TargetOutput(target);

		// The handler writes either inline text or placeholders, and each placeholder's value is
		// queued in the target as it is written.
		attribute.handler.formatValue(value, output);

		return output.toString();
	}

	/**
	 * Zapisuje wartość referencji (klucz obiektu wskazywanego); parametry trafiają do target
	 */
	private String referenceValue(ReferenceMapper reference, OmeaObject object, SQLTarget target) {
		SQLPrimaryKey referencedKey = getReferencedTable(reference).getKeyMapper();

		// Reference values are written by the referenced table's key mapper, which also receives
		// this object's id.
		return referencedKey.values(object.getReference(reference.slot), target, object.getId());
	}

	public void insertionOperation(OmeaObject object, SQLTarget target) {
		OmeaObjectId id = object.getId();
		StringBuffer columns = new StringBuffer(128);
		StringBuffer values = new StringBuffer(128);

		// Values are produced in the same order as their text is appended, so the queued
		// parameters line up with the "?" marks. For example, a table with attribute name and
		// reference town gives "(key, name, town) values (key value, ?, ?)".
		columns.append(keyMapper.columns());
		values.append(keyMapper.values(id, target, id));

		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			AttributeMapper attribute = (AttributeMapper) i.next();

			columns.append(", ").append(attribute.column);
			values.append(", ").append(attributeValue(attribute, object, target));
		}

		for (Iterator i = references.values().iterator(); i.hasNext();) {
			ReferenceMapper reference = (ReferenceMapper) i.next();

			columns.append(", ").append(reference.column);
			values.append(", ").append(referenceValue(reference, object, target));
		}

		target.addBatch("insert into " + tableName + " (" + columns + ") values (" + values + ')');
	}

	public void updateOperation(OmeaObject object, SQLTarget target) {
		//Brak kolumn poza kluczem - nie ma czego aktualizować
		if (attributes.isEmpty() && references.isEmpty())
			return;

		OmeaObjectId id = object.getId();
		StringBuffer sql = new StringBuffer(256);
		// The first assignment gets no leading comma; every later one does.
		boolean comma = false;

		sql.append("update ").append(tableName).append(" set ");

		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			AttributeMapper attribute = (AttributeMapper) i.next();

			if (comma)
				sql.append(", ");
			comma = true;

			sql.append(attribute.column).append('=').append(attributeValue(attribute, object, target));
		}

		for (Iterator i = references.values().iterator(); i.hasNext();) {
			ReferenceMapper reference = (ReferenceMapper) i.next();

			if (comma)
				sql.append(", ");
			comma = true;

			sql.append(reference.column).append('=').append(referenceValue(reference, object, target));
		}

		// The where clause is built last, so its key parameters are queued after those of the set
		// clause, matching where their "?" marks appear.
		sql.append(" where ").append(keyMapper.columnsValues(id, target, id));

		target.addBatch(sql.toString());
	}

	public void deleteOperation(OmeaObject object, SQLTarget target) {
		OmeaObjectId id = object.getId();

		// Only the key columns identify the row to delete.
		target.addBatch("delete from " + tableName + " where " + keyMapper.columnsValues(id, target, id));
	}

	/*==================================================================*/
	/* Mappers                                                          */
	/*==================================================================*/

	/**
	 * Zbiera tekst wartości; parametry, CLOB-y i BLOB-y przekazuje do target jako "?"
	 */
	private static class TargetOutput implements SQLOutput {
		/**
		 * Each put method queues its value in the target before appending '?', so the placeholder
		 * order and the queue order agree.
		 */
		private final SQLTarget target;

		private final StringBuffer text = new StringBuffer(32);

		TargetOutput(SQLTarget target) {
			this.target = target;
		}

		public void putText(String value) {
			text.append(value);
		}

		public void putParameter(Object value) {
			target.addQuestionValueToNextBatch(value);
			text.append('?');
		}

		public void putClob(String value) {
			target.addQuestionValueToNextBatch(value);
			text.append('?');
		}

		public void putBlob(byte[] value) {
			target.addQuestionValueToNextBatch(value);
			text.append('?');
		}

		public String toString() {
			return text.toString();
		}
	}

	private static class AttributeMapper implements SQLAttribute {
		final String slot;

		final String column;

		/**
		 * Null until the owning table's setOwner runs.
		 */
		SQLTypeHandler handler;

		AttributeMapper(String slot, String column) {
			this.slot = slot;
			this.column = column;
		}

		public String getColumnName() {
			return column;
		}

		/**
		 * A single column, so the list is just the column name.
		 */
		public String columns() {
			return column;
		}

		public SQLTypeHandler getHandler() {
			return handler;
		}
	}

	private class ReferenceMapper implements SQLReference {
		final String slot;

		final String column;

		/**
		 * Looked up once in the constructor from the mapped pool.
		 */
		final OmeaPool referencedPool;

		/**
		 * Dla każdego zapytania stos komponentów otwartych podzapytań tej referencji;
		 * każde otwarcie dostaje nowy komponent, bo ta sama referencja może być
		 * otwarta kilka razy naraz (np. parent.parent)
		 */
		private final Map openComponents = new WeakHashMap();

		ReferenceMapper(String slot, String column) {
			this.slot = slot;
			this.column = column;
			this.referencedPool = pool.getReferencedPool(slot);
		}

		private Object pushComponent(SQLQueryBuilder query) {
			// A fresh token on each open, so nested opens of the same reference on one query get
			// distinct aliases.
			Object component = new Object();

			// This mapper is shared by all queries on the table, and a WeakHashMap is not
			// synchronized. Weak keys let stacks of builders that are no longer used be dropped.
			synchronized (openComponents) {
				LinkedList stack = (LinkedList) openComponents.get(query);

				if (stack == null) {
					stack = new LinkedList();
					openComponents.put(query, stack);
				}

				stack.addLast(component);
			}

			return component;
		}

		/**
		 * Last in, first out: a close must follow an open on the same query. With no open stack,
		 * the lookup returns null and the call fails.
		 */
		private Object popComponent(SQLQueryBuilder query) {
			synchronized (openComponents) {
				LinkedList stack = (LinkedList) openComponents.get(query);
				Object component = stack.removeLast();

				// An emptied stack is removed so the map stops holding the query.
				if (stack.isEmpty())
					openComponents.remove(query);

				return component;
			}
		}

		public void openReference(SQLQueryBuilder query) {
			SQLPrimaryKey referencedKey = getReferencedTable(this).getKeyMapper();

			// Written before the alias switch, so the column is qualified by the outer alias.
			query.append(query.getCurrentAlias() + '.' + column + " in (select ");

			query.createAliasAndSwitchTo(pushComponent(query), referencedPool);

			String alias = query.getCurrentAlias();

			// With outer alias A and new alias B this yields "A.column in (select <key of B> from
			// referencedTable B where ". The caller appends the condition, and closeReference
			// appends ")".
			query.append(referencedKey.getSingleValue(alias) + " from "
				+ getReferencedTable(this).getTableName() + ' ' + alias + " where ");
		}

		public void closeReference(SQLQueryBuilder query) {
			query.append(')');

			// Pops the token of the most recent open, so the builder drops that alias and returns
			// to the outer one.
			query.destroyAliasAndSwitchToPrevious(popComponent(query));
		}

		public void openReversedReference(SQLQueryBuilder query) {
			SQLPrimaryKey referencedKey = getReferencedTable(this).getKeyMapper();
			// Captured before the switch: the outer alias denotes objects of the referenced pool.
			String referencedAlias = query.getCurrentAlias();

			query.createAliasAndSwitchTo(pushComponent(query), pool);

			String alias = query.getCurrentAlias();

			// Emits "<outer key> in (select B.column from thisTable B where ", which selects
			// referenced objects that some row of this table points at.
			query.append(referencedKey.getSingleValue(referencedAlias) + " in (select "
				+ alias + '.' + column + " from " + tableName + ' ' + alias + " where ");
		}

		public void closeReversedReference(SQLQueryBuilder query) {
			query.append(')');

			query.destroyAliasAndSwitchToPrevious(popComponent(query));
		}

		public void isNull(SQLQueryBuilder query) {
			// Tests the column of the alias that is current when called.
			query.append(query.getCurrentAlias() + '.' + column + " is null");
		}
	}
}

/*
 * Maps a SimplePool id to one key column of an SQLTable, using a single SQLTypeHandler on the id's
 * key. It adds the column to select lists and reads it back from result rows as pool object ids.
 * It also renders the key as column=value assignments and as WHERE conditions (equality, IN lists
 * and null tests). Values either go into the SQL as literal text or are queued on an SQLTarget as
 * ? parameters.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

/**
 * Klucz główny, przekształcający SimplePool.Id w
 * pojedynczą wartość kolumny z bazy danych.
 */
class SimpleIdentityMapper
    implements SQLPrimaryKey {

    private final String columnName;

    /**
     * Converts the id's key to SQL and back; it must match the column's type.
     */
    private final SQLTypeHandler handler;

    private SQLTable sqlTable;

    public SimpleIdentityMapper(SQLTable sqlTable, String keyColumn,
            SQLTypeHandler handler) {
        this.sqlTable = sqlTable;
        this.columnName = keyColumn;
        this.handler = handler;
    }

    public void aliasColumns(SQLQueryBuilder query) {
        query.appendCommaIfNeeded();
        query.append(getSingleValue(query.getCurrentAlias()));
        // Records the pool's key class as the expected type of the column just added to the select
        // list.
        query.appendRequestedColumn(((SimplePool)sqlTable.getPool()).getKeyClass());
    }

    public Object readValue(Object[] row, Int position) {
        // position is a cursor shared across mappers reading the same row; exactly one column is
        // consumed here, so the next reader starts after it.
        Object value = handler.resolveSQL(row[position.value++]);
        // Jezeli null, to null, na kluczach nie moze byc defaultowych
        return value == null ? null : ((SimplePool)sqlTable.getPool()).getObjectId(value);
    }

    public String columnsValues(final Object value, final SQLTarget target, final OmeaObjectId newObject) {
        // Gives e.g. ID=42 for a literal key, or ID=? when the handler binds a parameter.
        return columnName + '=' + values(value, target, newObject);
    }

    public void appendIsLike(final SQLQueryBuilder query, String exampleKey) {
        throw new IllegalStateException("SQLTable$SimpleIdentityMapper.appendIsLike");
    }

    public void executeAdditionalOperation(OmeaObject object) {
    }

    /**
     * Qualifies the column with the table alias, e.g. t0.ID.
     */
    public String getSingleValue(String alias) {
        return alias + '.' + columnName;
    }

    public String getSingleValue(SimplePool.Id id) {
        return id.getKey().toString();
    }

    public String columns() {
        return columnName;
    }

    public String values(final Object value, final SQLTarget target, OmeaObjectId newObject) {
        if(value == null)
            return SQLTypeHandlers.NULL;

        // A one-element array lets the anonymous SQLOutput pass its text back, since it cannot
        // assign a local variable.
        final String[] result = new String[] { null };
        handler.formatValue(((SimplePool.Id)value).getKey(),
            new SQLOutput() {
                public void putText(String text) {
                    result[0] = text;
                }
                public void putParameter(Object value) {
                    // The parameter is queued on the target's next batch in call order, so ?
                    // placeholders must be generated in the same order as the SQL text.
                    target.addQuestionValueToNextBatch(value);
                    result[0] = "?";
                }
                // Clob and blob output leave result[0] null, so such handlers yield a null string
                // here.
                public void putClob(String value) {
                }
                public void putBlob(byte[] value) {
                }
            }
        );
        return result[0];
    }

    public void isEqual(SQLQueryBuilder query, String alias, OmeaObjectId otherKey) {
        query.append(getSingleValue(alias)).append('=');
        // The query builder itself acts as the SQLOutput, so the handler writes the key straight
        // into the query.
        handler.formatValue(((SimplePool.Id)otherKey).getKey(), query);
    }

    public void isEqual(SQLQueryBuilder query, String alias, String otherAlias) {
        query.append(getSingleValue(alias)).append('=').append(getSingleValue(otherAlias));
    }

    /**
     * Splits the keys into IN lists of at most IN_QUERY_MAX_SET_SIZE joined by or. With a limit of
     * 2 and keys a, b, c the output is (t.ID in (a, b) or t.ID in (c)); an empty collection
     * appends nothing.
     */
    public void isOneOf(SQLQueryBuilder query, String alias, Collection keys) {
        final int maxItemsInIn = SQLDatabase.IN_QUERY_MAX_SET_SIZE;
        boolean hasItemsInOneIn = false;
        boolean hasItemsInOr = false;
        int itemsInIn = 0;
        // Outer parentheses are added only when there is more than one IN list, keeping the or
        // group together.
        if(keys.size() > maxItemsInIn)
            query.append('(');
        for(Iterator i = keys.iterator(); i.hasNext(); ) {
            if(itemsInIn == 0) {
                if(hasItemsInOr)
                    query.append(" or ");
                hasItemsInOr = true;
                hasItemsInOneIn = false;
                itemsInIn = maxItemsInIn;
                query.append(getSingleValue(alias)).append(" in (");
            }
            if(hasItemsInOneIn)
                query.append(", ");
            hasItemsInOneIn = true;
            handler.formatValue(((SimplePool.Id) i.next()).getKey(), query);
            // A full list is closed here and the counter hits 0, so the next key opens a new list.
            if(--itemsInIn == 0)
                query.append(')');
        }
        // Closes the last list only if it was left partly filled; a full one was already closed in
        // the loop.
        if(itemsInIn > 0)
            query.append(')');
        if(keys.size() > maxItemsInIn)
            query.append(')');
    }

    public void isNull(SQLQueryBuilder query, String alias) {
        query.append(getSingleValue(alias)).append(" is null");
    }
}

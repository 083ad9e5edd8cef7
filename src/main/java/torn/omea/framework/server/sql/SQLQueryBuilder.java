/*
 * Builds the SQL text of one query on one table into a buffer, tracking table aliases, bound
 * parameter values and the classes of selected columns. The constructor registers the root alias
 * for the table's pool. createAliasAndSwitchTo and destroyAliasAndSwitchToPrevious must be called
 * in matching pairs per component, so that the finishing methods' assertions hold: only the root
 * alias is left and no saved aliases remain. Values added through appendQuestion become "?"
 * placeholders, with the values kept in order. As an SQLOutput it lets type handlers write text
 * and parameters, and it rejects large object values.
 */
package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import torn.omea.framework.core.OmeaPool;

public class SQLQueryBuilder implements SQLOutput {


    /**
     * Static and shared by all builders; when false, indent() writes neither newlines nor spaces.
     */
    public static boolean FORMAT_QUERIES = true;

    private final StringBuffer buffer = new StringBuffer(256);
    private final ArrayList columnClasses = new ArrayList();
    private final ArrayList questions = new ArrayList(2);
    /**
     * Maps each component to the alias that was current before its alias was opened, so
     * destroyAliasAndSwitchToPrevious can restore it.
     */
    private final HashMap backupComponentAliases = new HashMap();
    /**
     * Aliases in use; getAlias checks it so two aliases in one query never share a name.
     */
    private final LinkedList aliasStack = new LinkedList();

    private String currentAlias;
    private String previousAlias;

    private final SQLTable table;

    private int indent = 0;
    private boolean commaNeeded = false;

    public SQLQueryBuilder(SQLTable table) {
        this.table = table;

        String rootAlias = getAlias(table.getPool());

        aliasStack.add(rootAlias);

        currentAlias = rootAlias;
        previousAlias = null;
    }

    public String getCurrentAlias() {
        return currentAlias;
    }

    public String getPreviousAlias() {
        return previousAlias;
    }

    public void createAliasAndSwitchTo(Object component, OmeaPool pool) {
        // A component may open only one alias at a time; a second call with the same key would
        // overwrite the saved alias.
        assert (!backupComponentAliases.containsKey(component));

        String alias = getAlias(pool);

        aliasStack.add(alias);
        backupComponentAliases.put(component, currentAlias);

        previousAlias = currentAlias;
        currentAlias = alias;
    }

    public void destroyAliasAndSwitchToPrevious(Object component) {
        assert (backupComponentAliases.containsKey(component));

        // previousAlias is cleared afterwards, so appendPreviousAlias fails its assertion until
        // the next createAliasAndSwitchTo.
        aliasStack.remove(currentAlias);
        currentAlias = (String) backupComponentAliases.remove(component);

        previousAlias = null;
    }

    /**
     * Changes only currentAlias, not aliasStack; the returned old alias lets the caller switch
     * back, as SQLDatabase does around the right side of comparisons.
     */
    public String switchAliasManually(String alias) {
        String lastAlias = currentAlias;

        previousAlias = null;
        currentAlias = alias;

        return lastAlias;
    }

    /**
     * Takes the lower-cased first letter of each run of letters and keeps digits, while other
     * characters end a run; for example, the id "OrderItem_2" gives "o2". If that name is taken,
     * underscores are added until it is free ("o2_").
     */
    private String getAlias(OmeaPool pool) {
        char chars[] = pool.getId().toCharArray();
        StringBuffer buffer = new StringBuffer(16);
        boolean wasLetter = false;

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];

            if (Character.isLetter(c)) {
                if (!wasLetter)
                    buffer.append(Character.toLowerCase(c));

                wasLetter = true;
            } else
                if (Character.isDigit(c)) {
                    buffer.append(c);

                    wasLetter = false;
                } else {
                    wasLetter = false;
                }
        }

        while (true) {
            String generated = buffer.toString();

            if (!aliasStack.contains(generated))
                return generated;

            buffer.append('_');
        }
    }

    /**
     * Shifts the indent by two spaces and starts a new line; indentToLeft undoes it.
     */
    public SQLQueryBuilder indentToRight() {
        indent += 2;
        return indent();
    }

    public SQLQueryBuilder indent() {
        if (FORMAT_QUERIES) {
            buffer.append('\n');

            for (int i = indent; i > 0; --i)
                buffer.append(' ');
        }

        return this;
    }

    public SQLQueryBuilder indentToLeft() {
        indent -= 2;
        return indent();
    }

    public SQLQueryBuilder append(String text) {
        buffer.append(text);

        return this;
    }

    /**
     * The first call after newSelect writes nothing and only sets the flag; later calls write ",
     * ".
     */
    public SQLQueryBuilder appendCommaIfNeeded() {
        if (commaNeeded)
            return append(", ");

        commaNeeded = true;

        return this;
    }

    public void newSelect() {
        commaNeeded = false;
    }

    public SQLQueryBuilder append(char c) {
        buffer.append(c);

        return this;
    }

    public SQLQueryBuilder appendQuestion(Object value) {
        buffer.append('?');

        questions.add(value);

        return this;
    }

    public SQLQueryBuilder appendCurrentAlias() {
        buffer.append(currentAlias);

        return this;
    }

    public SQLQueryBuilder appendPreviousAlias() {
        assert (previousAlias != null);

        buffer.append(previousAlias);

        return this;
    }

    public void appendRequestedColumn(Class dataType) {
        columnClasses.add(dataType);
    }

    public String queryCompletedWithOrder() {
        assert (backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias));

        append(" order by ");

        commaNeeded = false;

        // Count of column classes before the key columns are written, used below to drop the
        // classes aliasColumns adds.
        int size = columnClasses.size();

        /* Sortujemy po kolumnach klucza podstawowego */
        table.getKeyMapper().aliasColumns(this);

        /* ... a klasy kolumn dodane przy tym odrzucamy */
        while (columnClasses.size() > size)
            columnClasses.remove(columnClasses.size() - 1);

        return buffer.toString();
    }

    public String queryCompleted() {
        assert (backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias));

        commaNeeded = false;

        return buffer.toString();
    }

    public Class[] requestedColumnsClasses() {
        assert (backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias));

        return (Class[]) columnClasses.toArray(new Class[columnClasses.size()]);
    }

    public Object[] getQuestions() {
        assert (backupComponentAliases.isEmpty() && aliasStack.size() == 1 && aliasStack.get(0).equals(currentAlias));

        // Returns null rather than an empty array when there are no parameters.
        return questions.isEmpty() ? null : questions.toArray();
    }


    /**
     * Dodaje tekst do zapytania
     */
    public void putText(String text) {
        append(text);
    }

    public void putParameter(Object param) {
        appendQuestion(param);
    }

    /**
     * Select text has no way to carry large object values, so both calls fail at once.
     */
    public void putClob(String clob) {
        throw new RuntimeException("Clob value in select query!");
    }

    public void putBlob(byte[] blob) {
        throw new RuntimeException("Blob value in select query!");
    }
}

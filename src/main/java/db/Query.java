/*
 * Builds a WHERE clause and its argument list for Dao.update, delete and find. Each where call
 * appends one condition, joined by AND. Unless the condition becomes IS NULL, it also adds one
 * parameter, so the clause and the args stay aligned. For example, where("a", "=",
 * null).where("b", ">", 5) gives a IS NULL AND b > ? with args [5].
 */
package db;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions that select rows, joined with AND. Values go to SQLite as parameters.
 */
public class Query {

    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    /**
     * Adds a condition. A null value with "=" selects the rows where the column is NULL.
     *
     * @param column the column's name
     * @param op     the SQL comparison operator, e.g. "=" or "&lt;"
     * @param value  the value to compare with
     * @return this query
     */
    public Query where(String column, String op, Object value) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        if (value == null && "=".equals(op)) {
            selection.append(column).append(" IS NULL");
        } else {
            selection.append(column).append(' ').append(op).append(" ?");
            // Values are bound as text, so 5 is passed as "5".
            args.add(String.valueOf(value));
        }
        return this;
    }

    /**
     * @return the WHERE clause without the keyword, null when there is no condition
     */
    String getSelection() {
        return selection.length() > 0 ? selection.toString() : null;
    }

    /**
     * @return the parameter values, in the order of their conditions
     */
    String[] getArgs() {
        return args.toArray(new String[0]);
    }
}

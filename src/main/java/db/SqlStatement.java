/*
 * Rewrites SQL with :name parameters into JDBC ? placeholders in a single pass, recording each
 * name in the order it appears, and prepares the result on the given connection. setParameter then
 * binds a value to every position that carries that name.
 */
package db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A prepared statement with named parameters (:name); quoted text and comments are left alone. */
public class SqlStatement implements AutoCloseable {
    private final List<String> names = new ArrayList<>();
    private final PreparedStatement statement;

    public SqlStatement(String sql, Connection connection) throws SQLException {
        StringBuilder out = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            int end = c == '\'' ? sql.indexOf('\'', i + 1) : sql.startsWith("/*", i) ? sql.indexOf("*/", i) + 1 : -2;
            if (end != -2) {
                // An unterminated quote or block comment gives -1 or 0 here, so the rest of the
                // text is copied as it is.
                end = end <= 0 ? n - 1 : end;
                out.append(sql, i, end + 1);
                i = end;
            } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                int j = i + 1;
                while (j < n && Character.isJavaIdentifierPart(sql.charAt(j))) j++;
                names.add(sql.substring(i + 1, j));
                out.append('?');
                i = j - 1;
            } else {
                out.append(c);
            }
        }
        statement = connection.prepareStatement(out.toString());
    }

    public void setParameter(String name, Object value) throws SQLException {
        for (int k = 0; k < names.size(); k++) {
            // A repeated name binds each of its positions: for "a = :x OR b = :x", names is [x, x]
            // and positions 1 and 2 both get the value. An unknown name binds nothing.
            if (names.get(k).equals(name)) statement.setObject(k + 1, value);
        }
    }

    public int executeUpdate() throws SQLException { return statement.executeUpdate(); }

    public ResultSet executeQuery() throws SQLException { return statement.executeQuery(); }

    public boolean execute() throws SQLException { return statement.execute(); }

    public void close() throws SQLException { statement.close(); }
}

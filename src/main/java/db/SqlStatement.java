package db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlStatement implements AutoCloseable {
    public SqlStatement(String sql, Connection connection) throws SQLException { }
    public void setParameter(String name, Object value) throws SQLException { }
    public int executeUpdate() throws SQLException { return 0; }
    public ResultSet executeQuery() throws SQLException { return null; }
    public boolean execute() throws SQLException { return false; }
    public void close() throws SQLException { }
}

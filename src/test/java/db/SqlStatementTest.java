/*
 * Checks that SqlStatement binds :a and :b where they stand in code, but leaves ':x' inside quotes
 * and :c inside a block comment untouched.
 */
package db;

import static org.junit.Assert.assertEquals;

import config.ConfigStore;
import java.sql.ResultSet;
import org.junit.Test;

public class SqlStatementTest {
    @Test
    public void namedParametersSkipQuotedTextAndComments() throws Exception {
        try (SqlStatement s = new SqlStatement("SELECT :a || ':x' || :b || :a /* :c */", ConfigStore.getConnection())) {
            s.setParameter("a", "1");
            s.setParameter("b", "2");
            s.setParameter("c", "unused");
            ResultSet rs = s.executeQuery();
            rs.next();
            // 1, the literal :x, then 2 and 1 again make "1:x21".
            assertEquals("1:x21", rs.getString(1));
        }
    }
}

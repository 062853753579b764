/*
 * Draws ids from H2 sequences and computes the next test item number of an injector, turning SQL
 * errors into IllegalStateException.
 */
package db;

import config.ConfigStore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbSequenceProvider {
    public static Long nextValue(String sequence) {
        try (Statement st = ConfigStore.getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + sequence)) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next test_item of the injector's plans. */
    public static int nextTestItem(Long injectorId) {
        // The highest item plus one, or 1 when the injector has no plans: items 1, 2 and 5 give 6.
        try (SqlStatement s = new SqlStatement("SELECT COALESCE(MAX(test_item), 0) + 1 FROM tb_test WHERE injector_id = :id", ConfigStore.getConnection())) {
            s.setParameter("id", injectorId);
            ResultSet rs = s.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

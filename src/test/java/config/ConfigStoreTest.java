/*
 * Closes the database with SHUTDOWN COMPACT, then checks that ConfigStore still hands out a
 * working connection and that recordEvent's row comes back as the newest in tb_journal.
 */
package config;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import org.junit.Test;

public class ConfigStoreTest {
    @Test
    public void connectionReopensAfterShutdownAndJournalIsWritten() throws Exception {
        ConfigStore.getConnection().createStatement().execute("SHUTDOWN COMPACT");
        ConfigStore.recordEvent(1, "Test VL", 1, -1, 0, "095000-5031", 4, 2);
        // ORDER BY id DESC puts the row just written first.
        ResultSet rs = ConfigStore.getConnection().createStatement().executeQuery("SELECT title, channels FROM tb_journal ORDER BY id DESC");
        rs.next();
        assertEquals("Test VL", rs.getString(1));
        assertEquals(4, rs.getInt(2));
    }
}

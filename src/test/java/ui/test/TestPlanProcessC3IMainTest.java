/*
 * Checks that running TestPlanProcessC3I as a separate JVM removes the stored C3I history. It
 * inserts an 'F25A' row and an 'x1' row into tb_injector_hist and closes the shared connection. It
 * then starts the class's main with the same classpath and the same stand.db and stand.settings
 * properties, and requires exit code 0.
 */
package ui.test;

import static org.junit.Assert.assertEquals;

import config.ConfigStore;
import java.sql.ResultSet;
import org.junit.Test;

public class TestPlanProcessC3IMainTest {
    @Test
    public void mainClearsC3iHistory() throws Exception {
        ConfigStore.getConnection().createStatement().execute("INSERT INTO tb_injector_hist(local, key, value) VALUES(1, 'F25A', '{}'), (1, 'x1', '{}')");
        ConfigStore.getConnection().close();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dstand.db=" + System.getProperty("stand.db"), "-Dstand.settings=" + System.getProperty("stand.settings"),
                TestPlanProcessC3I.class.getName()).inheritIO().start();
        assertEquals(0, p.waitFor());
        ResultSet rs = ConfigStore.getConnection().createStatement().executeQuery(
                "SELECT COUNT(CASE WHEN key LIKE 'F%' THEN 1 END), COUNT(CASE WHEN key = 'x1' THEN 1 END) FROM tb_injector_hist");
        rs.next();
        // Only keys beginning with F must be gone, while the 'x1' row stays, so a pass reads "0
        // true".
        assertEquals("0 true", rs.getInt(1) + " " + (rs.getInt(2) > 0));
    }
}

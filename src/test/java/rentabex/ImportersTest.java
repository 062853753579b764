package rentabex;

import static org.junit.Assert.assertEquals;

import config.ConfigStore;
import java.io.File;
import java.sql.ResultSet;
import org.junit.Test;
import ui.InjectorModel;

/** The importers run from their mains (each in its own JVM, as the README starts them) on ./testData. */
public class ImportersTest {
    /**
     * The child JVM opens the same database file, so this JVM's connection is closed first.
     */
    static void runMain(String mainClass) throws Exception {
        ConfigStore.getConnection().close();
        // The child gets the same classpath and stand.db/stand.settings properties. Its output
        // goes to importer.log in the temp directory, and a non-zero exit fails with the class
        // name.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dstand.db=" + System.getProperty("stand.db"), "-Dstand.settings=" + System.getProperty("stand.settings"), mainClass)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "importer.log")).redirectErrorStream(true).start();
        assertEquals(mainClass, 0, p.waitFor());
    }

    /**
     * Returns the first column of every row, each followed by ';'. An empty result gives "".
     */
    static String query(String sql) throws Exception {
        ResultSet rs = ConfigStore.getConnection().createStatement().executeQuery(sql);
        StringBuilder b = new StringBuilder();
        while (rs.next()) b.append(rs.getString(1)).append(';');
        return b.toString();
    }

    @Test
    public void importersStoreReplaceAndSkip() throws Exception {
        String shared = System.getProperty("stand.db");
        // A separate database file is deleted so the counts below start from nothing.
        File db = new File(shared + "-importers.mv.db");
        db.delete();
        // The child processes and this JVM both read stand.db, so the override reaches both.
        System.setProperty("stand.db", shared + "-importers");
        try {
            importAll();
        } finally {
            // Closed before stand.db is restored, so other tests go back to the shared database.
            ConfigStore.getConnection().close();
            System.setProperty("stand.db", shared);
        }
    }

    void importAll() throws Exception {
        runMain("rentabex.DecodeInjectorTestDataSQL");
        // The SQL importer alone gives 2 injectors and 10 tests.
        assertEquals("2;10;", query("SELECT COUNT(*) FROM tb_injector UNION ALL SELECT COUNT(*) FROM tb_test"));
        String[] files = {"DecodeInjectorTestData", "DecodeInjectorTestDataDELPHI", "DecodeInjectorTestDataDENSO",
                "DecodeInjectorTestDataDELPHI_SPB", "DecodeInjectorTestDataDENSO_SPB"};
        for (String c : files) runMain("rentabex." + c);
        String all = "SELECT injector_name || ' ' || open_type_id || ' ' || (SELECT COUNT(*) FROM tb_test t WHERE t.injector_id = i.id) FROM tb_injector i ORDER BY 1";
        String first = query(all);
        // model look-up: by make and name (CRI 2-16 = 14) before make and voltage; .inj model from the file name (0.5 ohm = 41, 1 ohm = 42);
        // a row with empty trailing columns is read; a .inj of an unknown model (denso_2ohm.inj) is skipped
        assertEquals("0445110181 14 5;095000-5031 40 6;095000-5600 42 5;095000-6980 40 4;095000-9560 40 6;23670-0L010 41 6;EJBR04601D 50 4;EJBR05301D 50 7;", first);
        // short format: only the leak and back-flow plans are outlet tests
        assertEquals("EM 0;LT 1;VE 0;VL 0;", query("SELECT test_name || ' ' || outlet FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id "
                + "WHERE injector_name = '095000-6980' ORDER BY 1"));
        // .inj: only P plans become LL (lowest pressure) and VE (shortest time), not the DL and LT at that pressure or the LL of that time
        assertEquals("DL;LL;LT;VE;VL;", query("SELECT test_name FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id "
                + "WHERE injector_name = '095000-5600' ORDER BY 1"));
        // DELPHI .inj: the back-flow plan (DL) is measured without the venturi valve, the others with it
        assertEquals("DL 0;VL 1;", query("SELECT DISTINCT test_name || ' ' || valve FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id "
                + "WHERE injector_name = 'EJBR05301D' AND test_name IN ('DL', 'VL') ORDER BY 1"));
        // A second run of every importer must leave exactly the same rows. A re-import replaces
        // rows rather than adding them.
        for (String c : files) runMain("rentabex." + c);
        assertEquals(first, query(all));
    }

    @Test
    public void voltageOfAnInjectorWithoutModel() {
        // An injector without a model code still gets a voltage of 125.
        assertEquals(125, (int) InjectorModel.voltageByCode(null));
    }
}

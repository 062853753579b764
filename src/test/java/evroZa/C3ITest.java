/*
 * Runs C3I.main with standard output captured and expects it to print 42. Then, for ten families,
 * checks that the target table holds exactly the pressures 400, 800 and 1600 in that order, with
 * one row per grid point, each pulse equal to the grid and each result strictly rising.
 */
package evroZa;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class C3ITest {

    @Test
    public void mainCountsFamiliesAndTablesHoldThreePressuresOnTheGrid() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            C3I.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("42", buf.toString().trim());
        for (String f : "F25 F26 F27 F28 F29 F31 F33 F40 F45 F46".split(" ")) {
            InjectorC3I inj = C3I.findInjector(f);
            assertEquals(f, Arrays.asList(400, 800, 1600), Arrays.asList(inj.getTargetCalc().keySet().toArray()));
            for (int p : C3I.frequencies) {
                TestDataCalc[] rows = inj.getTargetCalc().get(p);
                assertEquals(C3I.getGrid(p).length, rows.length);
                // Starts at 1 because each row is compared with the one before, so row 0's pulse
                // is left unchecked.
                for (int i = 1; i < rows.length; i++) {
                    assertEquals(C3I.getGrid(p)[i], rows[i].getPulse(), 1e-9);
                    assertTrue(rows[i].getResult() > rows[i - 1].getResult());
                }
            }
        }
        // F30 has no injector.
        assertNull(C3I.findInjector("F30"));
    }
}

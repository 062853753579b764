/*
 * Loads the test steps of one pump from tb_pump_test into the shared static list data, in
 * test_item order, and shows each step by its name through toString. reload remembers the pump id
 * in a static field, so a later call with -1 loads the same pump again. Only the name, the
 * selected flag and the columns read in reload are set; working, valveNo, eav, result1 and result2
 * keep their defaults until a caller sets them through the Lombok setters.
 */
package ui.pump;

import config.ConfigStore;

import db.SqlStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.LoggerFactory;

/** A test step of a pump (tb_pump_test) with the results of the run in hand. */
@Getter
@Setter
public class PumpTest {
    /**
     * reload clears and refills this same list, so code holding a reference to it sees the new
     * rows.
     */
    public static List<PumpTest> data = new ArrayList<>();
    /**
     * Stays -1 until a reload gets another id, so reload(…, -1) before that queries pump_id = -1.
     */
    private static long pumpId = -1L;

    private String name;
    private boolean selected, working;
    /**
     * Boxed types let a SQL NULL stay null, since getObject(column, Integer.class) returns null
     * for it rather than 0.
     */
    private Integer speed, frequency, angle1, pressure, dmv1, dmv2, valveNo, eav;
    private Double amperage, quantRail, quantPump, result1, result2;

    /** Loads the tests of pump pumpId (-1: the pump loaded last) into data, ticked when selected. */
    public static void reload(boolean selected, long pumpId) {
        // Only a real id replaces the remembered one, so passing -1 repeats the last pump.
        if (pumpId != -1L) {
            PumpTest.pumpId = pumpId;
        }
        // Cleared before the query, so if the query fails the list stays empty, or holds only the
        // rows read before the failure.
        data.clear();
        try (SqlStatement s = new SqlStatement("SELECT * FROM tb_pump_test WHERE pump_id = :id ORDER BY test_item", ConfigStore.getConnection())) {
            s.setParameter("id", PumpTest.pumpId);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                PumpTest t = new PumpTest();
                t.name = rs.getString("test_name");
                // Every row gets the same flag, so one call ticks all steps or none.
                t.selected = selected;
                t.speed = rs.getObject("speed", Integer.class);
                t.frequency = rs.getObject("frequency", Integer.class);
                t.angle1 = rs.getObject("angle1", Integer.class);
                t.pressure = rs.getObject("pressure", Integer.class);
                t.dmv1 = rs.getObject("dmv1", Integer.class);
                t.dmv2 = rs.getObject("dmv2", Integer.class);
                t.amperage = rs.getObject("amperage", Double.class);
                t.quantRail = rs.getObject("quant_rail", Double.class);
                t.quantPump = rs.getObject("quant_pump", Double.class);
                data.add(t);
            }
        } catch (Exception e) {
            // Errors are logged with an empty message and not rethrown, so callers cannot tell a
            // failed load from a pump without tests.
            LoggerFactory.getLogger(PumpTest.class).error("", e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}

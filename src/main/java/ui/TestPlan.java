/*
 * Holds one tb_test row for an injector. It loads all rows of an injector into the shared static
 * list, ordered by test item, and writes a row back with a merge keyed on id. Per-channel results,
 * the selection and the running mark are kept only in fields and are never read from or written to
 * the table. A new plan needs setNewID before save so that the merge has a key. getCyclesWork
 * derives the work cycles from the filling through CommandSender2.computeDelay.
 */
package ui;

import app.injector.CommandSender2;
import config.ConfigStore;
import db.DbSequenceProvider;
import db.SqlStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A test plan of an injector (tb_test); results per channel, the tick and the running mark stay in memory. */
public class TestPlan {
    private static final Logger LOG = LoggerFactory.getLogger(TestPlan.class);
    /** The plans of the injector in hand. */
    public static List<TestPlan> data = new ArrayList<>();
    /**
     * injectorId is fixed at construction and written as injector_id on each save; load gives
     * every plan it builds the id it queried.
     */
    private final Long injectorId;
    private Long id;
    private int item;
    private String name;
    /**
     * These defaults hold only for plans built in code. load overwrites them with the column
     * values, leaving null where a column is SQL NULL.
     */
    private Integer frequency = 1000;
    private Integer cyclesIdle = 50;
    private boolean outlet;
    private Integer valve = 0;
    private Integer pressure;
    private Integer duration;
    private Double filling;
    private Double variation;
    /**
     * Indexed by channel number, so valid channels are 0 to 4; getResult1 reads channel 1.
     */
    private final Double[] result = new Double[5];
    private boolean selected;
    private boolean working;

    public TestPlan(Long injectorId) { this.injectorId = injectorId; }

    /** Fills data with the injector's plans ordered by test_item. */
    public static void load(Long injectorId) {
        // The list is cleared first, so after a query failure it holds only the rows read before
        // the error, possibly none.
        data.clear();
        try (SqlStatement s = new SqlStatement("SELECT * FROM tb_test WHERE injector_id = :id ORDER BY test_item", ConfigStore.getConnection())) {
            s.setParameter("id", injectorId);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                TestPlan t = new TestPlan(injectorId);
                // Columns are read by name, so the column order of SELECT * does not matter.
                t.id = rs.getLong("ID");
                t.item = rs.getInt("TEST_ITEM");
                t.name = rs.getString("TEST_NAME");
                t.frequency = rs.getObject("FREQUENCY", Integer.class);
                t.cyclesIdle = rs.getObject("IDLE", Integer.class);
                // getInt gives 0 for SQL NULL, so a missing outlet reads as false.
                t.outlet = rs.getInt("OUTLET") == 1;
                t.valve = rs.getObject("VALVE", Integer.class);
                t.pressure = rs.getObject("PRESSURE", Integer.class);
                t.duration = rs.getObject("DURATION", Integer.class);
                t.filling = rs.getObject("FILLING", Double.class);
                t.variation = rs.getObject("VARIATION", Double.class);
                data.add(t);
            }
        } catch (SQLException e) {
            LOG.error("", e);
        }
    }

    /** Inserts the plan or updates its row. */
    public void save() {
        // verstamp is set to the current time on every save, and an SQLException is logged rather
        // than rethrown.
        try (SqlStatement s = new SqlStatement("MERGE INTO tb_test(id, verstamp, injector_id, test_item, test_name, frequency, idle, outlet, valve, pressure, duration, "
                + "filling, variation) KEY(id) VALUES(:id, CURRENT_TIMESTAMP, :injector_id, :item, :name, :frequency, :idle, :outlet, :valve, :pressure, :duration, "
                + ":filling, :variation)", ConfigStore.getConnection())) {
            s.setParameter("id", id);
            s.setParameter("injector_id", injectorId);
            s.setParameter("item", item);
            s.setParameter("name", name);
            s.setParameter("frequency", frequency);
            s.setParameter("idle", cyclesIdle);
            s.setParameter("outlet", outlet ? 1 : 0);
            s.setParameter("valve", valve);
            s.setParameter("pressure", pressure);
            s.setParameter("duration", duration);
            s.setParameter("filling", filling);
            s.setParameter("variation", variation);
            s.executeUpdate();
        } catch (SQLException e) {
            LOG.error("", e);
        }
    }

    /** A new row: the given id, or the next of SQ_TEST when none (or a negative one) is given. */
    public void setNewID(Long id) { this.id = id == null || id < 0 ? DbSequenceProvider.nextValue("SQ_TEST") : id; }
    public void setItem(int i) { item = i; }
    public String getName() { return name; }
    public void setName(String s) { name = s; }
    public Integer getPressure() { return pressure; }
    public void setPressure(Integer v) { pressure = v; }
    public Integer getDuration() { return duration; }
    public void setDuration(Integer v) { duration = v; }
    public Integer getFrequency() { return frequency; }
    public void setFrequency(Integer v) { frequency = v; }
    public Integer getValve() { return valve; }
    public void setValve(Integer v) { valve = v; }
    public Double getFilling() { return filling; }
    public void setFilling(Double v) { filling = v; }
    public Double getVariation() { return variation; }
    public void setVariation(Double v) { variation = v; }
    public boolean isOutlet() { return outlet; }
    public void setOutlet(boolean b) { outlet = b; }
    public Integer getCyclesIdle() { return cyclesIdle; }
    /**
     * filling must be set, since a null Double cannot unbox for computeDelay and throws
     * NullPointerException. For example, filling 10 gives 1000 cycles.
     */
    public Integer getCyclesWork() { return CommandSender2.computeDelay(filling); }
    public Double getDuty() { return 50.0; }
    public Double getResult1() { return getResult(1); }
    public Double getResult(int ch) { return result[ch]; }
    public void setResult(int ch, Double v) { result[ch] = v; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean b) { selected = b; }
    public boolean isWorking() { return working; }
    public void setWorking(boolean b) { working = b; }

    /**
     * Null fields print as "null": a new plan named T with only pressure 300 set gives "T 300 null
     * null null".
     */
    @Override
    public String toString() { return name + " " + pressure + " " + duration + " " + filling + " " + variation; }
}

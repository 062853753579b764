/*
 * Maps one row of tb_injector. loadAll reads all rows ordered by name, save writes one back with
 * an H2 MERGE on id, and a new injector needs setNewID to give it an id before its first save. The
 * ISA powers, C3I codes and C3I calculation live only in memory and are in neither statement.
 */
package ui;

import config.ConfigStore;
import db.DbSequenceProvider;
import db.SqlStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** An injector type (tb_injector); the bench settings without a column stay in memory. */
public class Injector {
    private static final Logger LOG = LoggerFactory.getLogger(Injector.class);
    private Long id;
    private String name;
    private String description;
    private Integer openTypeID;
    private String openType;
    private Integer power;
    private int piezo;
    private int injectorType;
    /**
     * Five slots each, indexed by channel; an index of 5 or more throws.
     */
    private final Integer[] isaPower = new Integer[5];
    private final String[] c3iCode = new String[5];
    private evroZa.InjectorC3I injectorC3I;

    /** All injectors ordered by name. */
    public static List<Injector> loadAll() {
        List<Injector> list = new ArrayList<>();
        // A SQL error is logged, and the injectors read before it are still returned, possibly
        // none.
        try (Statement st = ConfigStore.getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM tb_injector ORDER BY injector_name")) {
            while (rs.next()) {
                Injector i = new Injector();
                i.id = rs.getLong("ID");
                i.name = rs.getString("INJECTOR_NAME");
                i.description = rs.getString("DESCRIPTION");
                // getObject keeps SQL NULL as null for the open type id and power, while piezo and
                // type are read with getInt, which turns NULL into 0.
                i.openTypeID = rs.getObject("OPEN_TYPE_ID", Integer.class);
                i.openType = rs.getString("OPEN_TYPE");
                i.power = rs.getObject("POWER", Integer.class);
                i.piezo = rs.getInt("IS_PIEZO");
                i.injectorType = rs.getInt("INJECTOR_TYPE");
                list.add(i);
            }
        } catch (SQLException e) {
            LOG.error("", e);
        }
        return list;
    }

    /** Inserts the injector or updates its row. */
    public void save() {
        // MERGE with KEY(id) updates the row with this id or inserts one, stamping verstamp with
        // the current time on each save; errors are logged, not thrown.
        try (SqlStatement s = new SqlStatement("MERGE INTO tb_injector(id, verstamp, injector_type, is_piezo, open_type, open_type_id, power, injector_name, description) "
                + "KEY(id) VALUES(:id, CURRENT_TIMESTAMP, :type, :piezo, :open_type, :open_type_id, :power, :name, :description)", ConfigStore.getConnection())) {
            s.setParameter("id", id);
            s.setParameter("type", injectorType);
            s.setParameter("piezo", piezo);
            s.setParameter("open_type", openType);
            s.setParameter("open_type_id", openTypeID);
            s.setParameter("power", power);
            s.setParameter("name", name);
            s.setParameter("description", description);
            s.executeUpdate();
        } catch (SQLException e) {
            LOG.error("", e);
        }
    }

    /** A new row: the given id, or the next of SQ_INJECTOR when none (or a negative one) is given. */
    public void setNewID(Long id) { this.id = id == null || id < 0 ? DbSequenceProvider.nextValue("SQ_INJECTOR") : id; }
    public Long getID() { return id; }
    public String getName() { return name; }
    public void setName(String s) { name = s; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public Integer getOpenTypeID() { return openTypeID; }
    public void setOpenTypeID(Integer i) { openTypeID = i; }
    public void setOpenType(String s) { openType = s; }
    public Integer getPower() { return power; }
    public void setPower(Integer p) { power = p; }
    public int getPiezo() { return piezo; }
    public void setPiezo(int p) { piezo = p; }
    public int getInjectorType() { return injectorType; }
    public void setInjectorType(int t) { injectorType = t; }
    /**
     * These return fixed values whatever the row holds.
     */
    public int getPressureControl() { return 0; }
    public boolean isExt() { return false; }
    public boolean isBlowing() { return false; }
    public boolean isWarming() { return false; }
    public Integer getISAPower(int ch) { return isaPower[ch]; }
    public void setISAPower(int ch, Integer v) { isaPower[ch] = v; }
    public String getSerialNumb1() { return ""; }
    public void setC3iCode(int ch, String code) { c3iCode[ch] = code; }
    public evroZa.InjectorC3I getInjectorC3I() { return injectorC3I; }
    public void setInjectorC3I(evroZa.InjectorC3I c) { injectorC3I = c; }

    @Override
    public String toString() { return name + " " + description; }
}

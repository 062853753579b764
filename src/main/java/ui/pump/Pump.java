/*
 * Loads tb_pump rows in id order and names each pump for display from the static producer and type
 * tables.
 */
package ui.pump;

import config.ConfigStore;

import db.SqlStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.slf4j.LoggerFactory;

/** A pump of tb_pump; producer and type are 1-based indices into pumpProducer and pumpType. */
@Getter
@AllArgsConstructor
public class Pump {
    public static String[] pumpProducer = {"BOSCH", "DENSO"};
    public static String[][] pumpType = {{"CP1", "CP2", "CP3"}, {"HP0", "HP3"}};

    private Long ID;
    private int producer, type;
    private String name;
    private int power, rotation;

    static List<Pump> load() {
        List<Pump> pumps = new ArrayList<>();
        try (SqlStatement s = new SqlStatement("SELECT * FROM tb_pump ORDER BY id", ConfigStore.getConnection())) {
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                // Columns are passed in field declaration order, which is the parameter order of
                // the Lombok-generated constructor.
                pumps.add(new Pump(rs.getLong("id"), rs.getInt("producer"), rs.getInt("type"), rs.getString("name"), rs.getInt("power"), rs.getInt("rotation")));
            }
        } catch (SQLException e) {
            // On a query failure the error is logged and the pumps read so far, possibly none, are
            // returned.
            LoggerFactory.getLogger(Pump.class).error("", e);
        }
        return pumps;
    }

    @Override
    public String toString() {
        // Both indices are 1-based, and type counts within its producer's row: producer 2 with
        // type 2 gives "DENSO HP3" followed by the name.
        return pumpProducer[producer - 1] + " " + pumpType[producer - 1][type - 1] + " " + name;
    }
}

/*
 * Imports DENSO injector test files from ./testData into the database, then reworks the stored
 * test plans. main reads each .inj or .inj# file line by line. The first line picks a DENSO
 * injector model and builds an Injector. Later "Key: value" lines fill that injector and its
 * TestPlan records, and an InjectorCode line deletes earlier rows with that injector name before
 * the reload. After all files are read, one transaction adds LT plans, renames the remaining
 * P-prefixed plans to LL, VE or EM, and renumbers test_item per injector. Every statement runs on
 * the shared static connection, which is committed, compacted and closed at the end.
 */
package rentabex;

import config.ConfigStore;
import db.DbSequenceProvider;
import db.SqlStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;
import ui.InjectorModel;
import ui.NumberUtil;

public class DecodeInjectorTestDataDENSO_SPB {

    private static final Logger                logger     = LoggerFactory.getLogger(DecodeInjectorTestDataDENSO_SPB.class);
    /**
     * Obtained once, when the class loads, from ConfigStore. The file import, the deletions, the
     * post-processing and the shutdown all use it.
     */
    private static final Connection            connection;

    static {
        connection = ConfigStore.getConnection();
    }

    @SneakyThrows
    public static void main(String[] args) {
        // Kept across files. When InjectorCode lines that follow each other carry the same name,
        // even in different files and ignoring case, the old rows are deleted only once, so the
        // later file adds to what the earlier one saved.
        String prevInjector = "";
        // File.listFiles gives no guaranteed order, so which files count as following each other
        // for prevInjector depends on the file system.
        for (File file : new File("./testData/").listFiles()) {
            if (file.getName().toLowerCase().endsWith(".inj") || file.getName().toLowerCase().endsWith(".inj#")) {
                System.out.println(file.getName());
                try (Scanner s = new Scanner(file)) {
                    // Only zero versus nonzero matters here. Zero marks the header line that
                    // creates the injector.
                    int lc = 0;
                    // Stays -1 unless the header line names Denso.
                    int injectorType = -1;
                    Injector injector = null;
                    TestPlan td = null;
                    // Hold the pressure and duration of the file's first saved DL plan. They are
                    // reset for each file at its header line.
                    double maxPressure = 0;
                    double maxTime = 0;
                    while (s.hasNextLine()) {
                        // Splitting on single spaces puts the key at [0] and the value at [1]. A
                        // value that contains spaces keeps only its first word.
                        String[] line = s.nextLine().split(" ");
                        if (lc == 0 && line.length > 1 && line[1].contains("Denso")) {
                            injectorType = NumberUtil.findIndex(NumberUtil.injectorTypes, "DENSO");
                        }
                        if (injectorType <= 0) break;
                        if (lc == 0) {
                            // маркер блока новых данных
                            // создаем форсунку
                            maxPressure = 0;
                            maxTime = 0;
                            // If no rule matches, the error is printed and the search below looks
                            // for code 0.
                            int injectorModelCode = 0;
                            // The rules are checked in this order. For example,
                            // "Denso_0.5_1ohm.pil" contains "Denso_0." and ends with "ohm.pil", so
                            // it gets 41 before the _1ohm rule is ever tried.
                            if (line[1].contains("Denso_0.") && (line[1].endsWith("ohm.pil") || line[1].endsWith("ohm_H.pil") || line[1].endsWith("ohm_C.pil")) ) {
                                injectorModelCode = 41;
                            } else if (line[1].endsWith("_1ohm.pil")) {
                                injectorModelCode = 42;
                            } else if (line[1].equals("Denso_3ohm.pil")) {
                                injectorModelCode = 44;
                            } else if (line[1].equals("Denso_2.8uF.pil")) {
                                injectorModelCode = 70;
                            } else {
                                System.err.println("ERROR: " + file + " " + line[1]);
                            }

                            // берем первую подходящую модель
                            InjectorModel im = null;
                            // Takes the first DENSO model in list order that has the chosen code.
                            for (InjectorModel model : InjectorModel.models) {
                                if (model.manufacturer.equals("DENSO") && model.code == injectorModelCode) {
                                    im = model;
                                    break;
                                }
                            }
                            // Leaves the file without saving anything for it.
                            if (im == null) break;

                            injector = new Injector();
                            injector.setName(line[1]);
                            injector.setOpenTypeID(im.code);
                            injector.setOpenType(im.name);
                            injector.setPower(im.voltage);
                            // The piezo flag is set only when the model's voltage value is 1.
                            injector.setPiezo(im.voltage == 1 ? 1 : 0);
                            injector.setInjectorType(injectorType);
                            // The id is drawn from SQ_INJECTOR right away, but the row is written
                            // only when a TEST_NAME line calls save.
                            injector.setNewID(DbSequenceProvider.nextValue("SQ_INJECTOR"));
                            // Starts empty so that SerialNumber and Model lines can append to it.
                            injector.setDescription("");
                        } else {
                            // разбираем свойства
                            if (line[0].equals("InjectorCode:")) {
                                // Replaces the name taken from the header line. Deletion and
                                // prevInjector both use this name.
                                injector.setName(line[1]);
                                if (!prevInjector.equalsIgnoreCase(injector.getName())) {
                                    String injectorName = injector.getName();
                                    try {
                                        // Tests are deleted before injectors because tests refer
                                        // to injectors through injector_id. Both deletes match on
                                        // the name alone.
                                        SqlStatement deleteTests = new SqlStatement("DELETE FROM tb_test " +
                                                "      WHERE injector_id IN (SELECT x.id " +
                                                "                             FROM tb_injector x " +
                                                "                            WHERE x.injector_name = :injector_name " +
                                                "                              /*AND x.description = :injector_description*/)",
                                                connection);
                                        deleteTests.setParameter("injector_name", injectorName);
                                        logger.info("удалено тестов {}", deleteTests.executeUpdate());
                                        // Each delete is committed at once, so it stays in place
                                        // even if a later step fails.
                                        connection.commit();
                                        deleteTests.close();

                                        SqlStatement deleteInjectors = new SqlStatement("DELETE FROM tb_injector " +
                                                "     WHERE injector_name = :injector_name " +
                                                "       /*AND description = :injector_description*/",
                                                connection);
                                        deleteInjectors.setParameter("injector_name", injectorName);
                                        int count = deleteInjectors.executeUpdate();
                                        logger.info("удалено тест-планов {}", count);
                                        connection.commit();
                                        deleteInjectors.close();
                                    } catch (SQLException e) {
                                        logger.error("", e);
                                        // Rethrown after logging. @SneakyThrows lets main pass the
                                        // checked SQLException on and end the run.
                                        throw e;
                                    }

                                    prevInjector = injector.getName();
                                }
                            }
                            if (line[0].equals("SerialNumber:")) {
                                // A SerialNumber line followed by a Model line gives text such as
                                // "S/N 123 ABC". The order of the lines decides the text.
                                injector.setDescription(injector.getDescription() + "S/N " + line[1]);
                            }
                            if (line[0].equals("Model:")) {
                                injector.setDescription(injector.getDescription() + " " + line[1]);
                            }
                            if (line[0].equals("TEST_NAME:")) {
                                // создаем новый режим
                                injector.save();
                                td = new TestPlan(injector.getID());
                                // This item number is provisional, because the sorting pass at the
                                // end renumbers every plan.
                                td.setItem(DbSequenceProvider.nextTestItem(injector.getID()));
                                td.setNewID(DbSequenceProvider.nextValue("SQ_TEST"));
                                System.out.println(injector);
                                td.setName(line[1]);
                                // Long names map to short codes. The DL and VL checks below and
                                // the SQL passes rely on these codes.
                                if (td.getName().equals("MaximumValue")) {
                                    td.setName("VL");
                                }
                                if (td.getName().equals("LowSpeed")) {
                                    td.setName("LL");
                                }
                                if (td.getName().equals("PreInjection")) {
                                    td.setName("VE");
                                }
                                if (td.getName().equals("BackFlow")) {
                                    td.setName("DL");
                                }
                                if (td.getName().equals("MediumValue")) {
                                    td.setName("EM");
                                }
                            }
                            else if (line[0].equals("Info:")) {
                                // пропускаем
                                if (line[1].length() == 2) {

                                }
                            }
                            else if (line[0].equals("NominalFlow:")) {
                                // A comma becomes a decimal point and "-" becomes "0", so "12,34"
                                // parses as 12.34 and "-" as 0 before rounding.
                                td.setFilling(NumberUtil.round(Double.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")), 1));
                            }
                            else if (line[0].equals("FlowRange:")) {
                                // The range is a percentage of the filling, so NominalFlow must
                                // come first. For example, filling 20.0 and "5" give 20.0 / 100 *
                                // 5 = 1.0.
                                td.setVariation(NumberUtil.round(td.getFilling() / 100 * Double.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")), 1));
                            }
                            else if (line[0].equals("DirectNominalFlow:")) {
                                // Writes the same fields as NominalFlow, so whichever of the two
                                // comes later wins.
                                td.setFilling(NumberUtil.round(Double.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")), 1));
                            }
                            else if (line[0].equals("DirectFlowRange:")) {
                                td.setVariation(NumberUtil.round(td.getFilling() / 100 * Double.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")), 1));
                            }
                            else if (line[0].equals("SettedPressure:")) {
                                // Pressure must be a whole number. "1600,5" becomes "1600.5", and
                                // Integer.valueOf throws NumberFormatException on it, which ends
                                // the run.
                                td.setPressure(Integer.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")));
                            }
                            else if (line[0].equals("TotalPulseTime:")) {
                                // Parsed as a double and truncated, so "250,7" gives 250.
                                td.setDuration(Double.valueOf(line[1]
                                        .replace(",", ".")
                                        .replace("-", "0")).intValue());
                            }
                            else if (line[0].equals("Measurement:")) {
                                // проверяем лисния/обратка
                                td.setOutlet(line[1].equals("BACK_FLOW"));
                                // BACK_FLOW forces the name DL, whatever TEST_NAME said.
                                if (td.isOutlet()) {
                                    td.setName("DL");
                                }
                            }
                            else {
                                // пропускаем
                                continue;
                            }
                            // Reached after every recognised key, so a plan can be saved again
                            // each time another field arrives once all three required values are
                            // present.
                            if (td != null) {
                                // Duration and filling are nullable until they are parsed, and a
                                // pressure of 0 means none has been set yet.
                                if (td.getDuration() != null && td.getFilling() != null && td.getPressure() != 0) {
                                    System.out.println(td);
                                    td.setValve(0);
                                    // округляем время вверх до кратного 5
                                    while(td.getDuration()%5 != 0) {
                                        td.setDuration(td.getDuration() + 1);
                                    }
                                    // запоминаем давление и время первого режима DL
                                    if (maxPressure == 0 && maxTime == 0 && td.getName().equals("DL")) {
                                        maxPressure = td.getPressure();
                                        maxTime = td.getDuration();
                                    }
                                    // режим P с давлением и временем не ниже режима DL переименовываем в VL
                                    if (maxPressure > 0 && maxTime > 0 && !td.getName().equals("DL") && td.getName().contains("P")
                                            && td.getPressure() >= maxPressure && (td.getDuration() >= (maxTime - 200))) {
                                        td.setName("VL");
                                    }
                                    td.save();
                                }
                            }
                        }
                        // Lines ended by continue skip this increment. That does no harm, because
                        // lc is already nonzero by then.
                        lc++;
                    }
                }
            }
        }

        // Commits everything written during the file import before post-processing begins.
        connection.commit();

        // With autocommit off, the post-processing steps below succeed or are rolled back
        // together.
        connection.setAutoCommit(false);
        try {
            // добавляем LT расход
            String sql = " SELECT t.injector_id, MIN(pressure) AS pressure " +
                    "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" +
                    " WHERE i.injector_type NOT IN (1) " +
                    "     AND (t.test_name = 'VL' OR t.test_name = 'DL') " +
                    "     AND t.injector_id NOT IN (select injector_id FROM tb_test WHERE test_name = 'LT')" +
                    "GROUP BY t.injector_id";
            // For each injector whose type is not 1 and that has no LT plan yet, selects the
            // lowest pressure among its VL and DL plans.
            ResultSet rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                TestPlan test = new TestPlan(rs.getLong("injector_id"));
                // Item 1 is provisional and is replaced by the renumbering pass.
                test.setNewID(-1L);
                test.setItem(1);
                test.setName("LT");
                test.setPressure(rs.getInt("pressure"));
                test.setDuration(60);
                test.setFilling(0.0);
                // Every added LT plan has duration 60, filling 0, variation 40 and outlet true.
                // Only the pressure comes from the query.
                test.setVariation(40.0);
                test.setOutlet(true);
                test.save();
            }
            rs.close();

            // изменяем минимальное давление на LL
            sql = " SELECT t.injector_id, MIN(pressure) AS pressure " +
                    "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" +
                    " WHERE i.injector_type NOT IN (1) " +
                    "     AND (t.test_name LIKE 'P%')" +
                    "GROUP BY t.injector_id";
            // Selects each injector's lowest P-plan pressure. Every P plan at that pressure
            // becomes LL, so ties are all renamed.
            rs = connection.createStatement().executeQuery(sql);
            SqlStatement sqlStatement = new SqlStatement("UPDATE tb_test " +
                    "      SET test_name = 'LL'" +
                    " WHERE injector_id = :id" +
                    " AND pressure = :pressure" +
                    " AND test_name LIKE 'P%'",
                    connection);
            while (rs.next()) {
                sqlStatement.setParameter("pressure", rs.getInt("pressure"));
                sqlStatement.setParameter("id", rs.getLong("injector_id"));
                // The same statement is reused for each row, with its parameters replaced.
                sqlStatement.executeUpdate();
            }
            rs.close();

            // изменяем минимальное время на VE
            sql = " SELECT t.injector_id, MIN(duration) AS duration " +
                    "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" +
                    " WHERE i.injector_type NOT IN (1) " +
                    "     AND (t.test_name LIKE 'P%')" +
                    "GROUP BY t.injector_id";
            // Runs after the LL rename, so only plans still named P are considered, and a plan
            // already renamed LL cannot also become VE.
            rs = connection.createStatement().executeQuery(sql);
            sqlStatement = new SqlStatement("UPDATE tb_test " +
                    "      SET test_name = 'VE'" +
                    " WHERE injector_id = :id" +
                    " AND duration = :duration" +
                    " AND test_name LIKE 'P%'",
                    connection);
            while (rs.next()) {
                sqlStatement.setParameter("duration", rs.getInt("duration"));
                sqlStatement.setParameter("id", rs.getLong("injector_id"));
                sqlStatement.executeUpdate();
            }
            rs.close();

            // оставшиеся режимы P переименовываем в EM
            sql = " SELECT t.injector_id " +
                    "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id" +
                    " WHERE i.injector_type NOT IN (1) " +
                    "     AND (t.test_name LIKE 'P%')" +
                    "GROUP BY t.injector_id";
            // Whatever P plans survive the LL and VE passes become EM. This order of the three
            // passes decides which name each plan gets.
            rs = connection.createStatement().executeQuery(sql);
            sqlStatement = new SqlStatement("UPDATE tb_test " +
                    "      SET test_name = 'EM'" +
                    "WHERE injector_id = :id " +
                    "AND test_name LIKE 'P%'",
                    connection);
            while (rs.next()) {
                sqlStatement.setParameter("id", rs.getLong("injector_id"));
                sqlStatement.executeUpdate();
            }
            rs.close();

            // сортировка
            sql = "select * \n" +
                    "  from tb_test\n" +
                    "order by injector_id,\n" +
                    "         case \n" +
                    "              when test_name like '%ST%' then -1 \n" +
                    "              when test_name like '%BP%' then 0 \n" +
                    "              when test_name like '%LT%' then 1 \n" +
                    "              when test_name like '%DL%' then 2 \n" +
                    "              when test_name like '%VL%' or test_name like '%TP%' then 3 \n" +
                    "              when test_name like '%EM%' then 4 \n" +
                    "              when test_name like '%TL%' then 5 \n" +
                    "              when test_name like '%LL%' then 6\n" +
                    "              when test_name like '%VE%' then 10 \n" +
                    "         else 100 end,\n" +
                    "         test_name," +
                    "         pressure, duration \n";
            // Covers every row in tb_test, not only the imported ones. The first matching WHEN
            // wins, and ties are broken by name, then pressure, then duration.
            rs = connection.createStatement().executeQuery(sql);
            sqlStatement = new SqlStatement("UPDATE tb_test " +
                    "      SET test_item = :test_item WHERE id = :id",
                    connection);
            long injectorId = 0;
            int item = 0;
            // Rows arrive grouped by injector, so item restarts at 1 for each new injector_id. For
            // example, LT, DL and VL for one injector become 1, 2 and 3.
            while (rs.next()) {
                if (injectorId != rs.getLong("injector_id")) {
                    injectorId = rs.getLong("injector_id");
                    item = 0;
                }
                item++;
                long id = rs.getLong("ID");
                sqlStatement.setParameter("test_item", item);
                sqlStatement.setParameter("id", id);
                sqlStatement.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rolls back only the post-processing. The file import committed earlier stays in
            // place.
            connection.rollback();
            throw e;
        }

        // Commits the post-processing through ConfigStore.getConnection(). After that, SHUTDOWN
        // COMPACT runs and the connection is closed, so nothing can use it afterwards.
        ConfigStore.getConnection().commit();
        PreparedStatement s = connection.prepareStatement("SHUTDOWN COMPACT");
        s.execute();
        connection.close();
    }
}

/*
 * Imports DELPHI injector test plans from the .inj and .inj# files in ./testData, then reworks the
 * whole test table. The first line of each file decides whether the file is read at all and which
 * model applies, and an Injector is built from it. Later "Key: value" lines are read in order:
 * InjectorCode replaces the stored rows for that name, and TEST_NAME saves the injector and starts
 * a new TestPlan that the following lines fill in. After all files are read, SQL passes add LT
 * tests, rename the remaining P-named tests and renumber each injector's tests. The shared
 * connection is then committed, shut down and closed.
 */
package rentabex;

import config.ConfigStore;
import db.DbSequenceProvider;
import db.SqlStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.InjectorModel;
import ui.NumberUtil;
import ui.TestPlan;

public class DecodeInjectorTestDataDELPHI_SPB {
	private final static Logger logger = LoggerFactory.getLogger(DecodeInjectorTestDataDELPHI_SPB.class);

	private static final Connection connection = ConfigStore.getConnection();

	@SuppressWarnings("unused")
	public static void main(String[] args) throws Exception {
		
		// Kept across all files, so a later file whose injector code equals the previous one skips
		// the delete and adds to the rows already written.
		String injectorName = "";
		for (File testData : new File("./testData/").listFiles()) {
			// Only names ending in .inj or .inj#, in any letter case, are read, and the ./testData
			// directory must exist for the loop to run.
			if (!testData.getName().toLowerCase().endsWith(".inj") && !testData.getName().toLowerCase().endsWith(".inj#")) continue;
			System.out.println(testData.getName());
			// Line counter within the current file; 0 selects the header handling.
			int i = 0;
			try (Scanner scanner = new Scanner(testData)) {
				int injectorType = -1;
				Injector injector = null;
				TestPlan test = null;
				double basePressure = 0;
				double baseDuration = 0;
				
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					String[] field = line.split(" ");
					
					// Only the header line can set the type, and only when its second
					// space-separated token contains "Delphi"; otherwise the type stays -1 and
					// reading stops.
					if (i ==0 && field.length>1 && field[1].contains("Delphi")) {
						injectorType = ui.NumberUtil.findIndex(NumberUtil.injectorTypes, "DELPHI");						
					}
					// A type index of 0 or less ends the file at once, so such files add nothing.
					if (injectorType <= 0) break;

					if (i == 0) {
						// Reset for each file so that one file's DL reference is never applied to
						// another.
						basePressure = 0;
						baseDuration = 0;
						InjectorModel model = null;
						int injectorModelCode = 0;
						// Only a token containing "Delphi.pil" gives model code 50; any other
						// token prints an error and leaves code 0, and the file is then abandoned
						// unless a DELPHI model has code 0.
						if (field[1].contains("Delphi.pil")) 
							injectorModelCode = 50;
						else 
							System.err.println("ERROR: "+ testData +" "+field[1]);
						
						// the first matching model is taken
						for (InjectorModel im : InjectorModel.models) {
							if (im.manufacturer.equals("DELPHI"))
								if (im.code == injectorModelCode) {
									model = im;
									break;
								}
						}
						if (model == null) break;
						injector = new Injector();
						injector.setName(field[1]);
						injector.setOpenTypeID(model.code);
						injector.setOpenType(model.name);
						injector.setPower(model.voltage);
						// The piezo flag is 1 only when the model's voltage value is exactly 1.
						injector.setPiezo(model.voltage == 1 ? 1 : 0);
						injector.setInjectorType(injectorType);
						injector.setNewID(DbSequenceProvider.nextValue("SQ_INJECTOR"));
						injector.setDescription("");
					} else {

						// When the code differs from the previous one, the tests of every injector
						// with that name are deleted and then those injectors, each step
						// committed, so a reimport replaces earlier rows; an SQL error is only
						// logged and the import goes on.
						if (field[0].equals("InjectorCode:")) {
							injector.setName(field[1]);
							if (!injectorName.equalsIgnoreCase(injector.getName())) {
								String params = "";
								injectorName = injector.getName();		
								try {
									params="DELETE FROM tb_test       WHERE injector_id IN (SELECT x.id                              FROM tb_injector x                             WHERE x.injector_name = :injector_name                               /*AND x.description = :injector_description*/)";
									SqlStatement statement = new SqlStatement(params,
											connection);
									statement.setParameter("injector_name", injectorName);
									int rowsUpdated = statement.executeUpdate();
									logger.info("удалено тестов {}", rowsUpdated);
									connection.commit();
									statement.close();								
									params="DELETE FROM tb_injector      WHERE injector_name = :injector_name        /*AND description = :injector_description*/";
									statement = new SqlStatement(params,connection);
									statement.setParameter("injector_name", injectorName);
									rowsUpdated = statement.executeUpdate();
									logger.info("удалено тест-планов {}", rowsUpdated);
									connection.commit();
									statement.close();								
									
								} catch (SQLException e) {
									logger.error("", e);
								}							
								injectorName = injector.getName();
							}
						}						
						//СerialNumber
						if (field[0].equals("SerialNumber:")) injector.setDescription(injector.getDescription() + "S/N "+field[1]);
						// The description builds up as "S/N <serial> <model>" when SerialNumber
						// comes before Model.
						if (field[0].equals("Model:")) injector.setDescription(injector.getDescription() + " "+field[1]);
						
						// Saving the injector first gives it the ID the new test refers to; long
						// test names map to the short codes used by the later passes, other names
						// are kept as written, and those starting with P are renamed by the SQL
						// passes.
						if (field[0].equals("TEST_NAME:")) {
							injector.save();
							test = new TestPlan(injector.getID());
							test.setItem(DbSequenceProvider.nextTestItem(injector.getID()));
							test.setNewID(DbSequenceProvider.nextValue("SQ_TEST"));
							System.out.println(injector);
							test.setName(field[1]);
							if (test.getName().equals("MaximumValue")) test.setName("VL");
							if (test.getName().equals("LowSpeed")) test.setName("LL");
							if (test.getName().equals("PreInjection")) test.setName("VE");
							if (test.getName().equals("BackFlow")) test.setName("DL");
							if (test.getName().equals("MediumValue")) test.setName("EM");
						}
						else if (field[0].equals("Info:")) {
							if (field[1].length()==2) field[1].length();
						}
						else if (field[0].equals("NominalFlow:")) test.setFilling(ui.NumberUtil.round(Double.valueOf(field[1].replace(",", ".").replace("-", "0")),1));
						else if (field[0].equals("FlowRange:")) {
							// The range is a percentage of the filling already set, e.g. filling
							// 40.0 and range 5 give 40.0 / 100 * 5 = 2.0, so the nominal flow line
							// has to come first; comma decimals become dots and a lone dash reads
							// as 0.
							test.setVariation(ui.NumberUtil.round(test.getFilling() / 100 * Double.valueOf(field[1].replace(",", ".").replace("-", "0")),1));
						}
						else if (field[0].equals("DirectNominalFlow:")) test.setFilling(ui.NumberUtil.round(Double.valueOf(field[1].replace(",", ".").replace("-", "0")),1));
						else if (field[0].equals("DirectFlowRange:")) {test.setVariation(ui.NumberUtil.round(test.getFilling() / 100 * Double.valueOf(field[1].replace(",", ".").replace("-", "0")),1));
						}
						else if (field[0].equals("SettedPressure:")) test.setPressure(Integer.valueOf(field[1].replace(",", ".").replace("-", "0")));
						else if (field[0].equals("TotalPulseTime:")) test.setDuration(Double.valueOf(field[1].replace(",", ".").replace("-", "0")).intValue());
						else if (field[0].equals("Measurement:")) {
							// A BACK_FLOW measurement marks the test as outlet and renames it DL.
							test.setOutlet(field[1].equals("BACK_FLOW"));
							if (test.isOutlet()) test.setName("DL");
						}	
						else continue;
						
						// Reached only after a recognised field; the test is saved once its
						// duration and filling are both set and its pressure is non-zero.
						if (test != null && test.getDuration() != null && test.getFilling() != null) {
							if (test.getPressure() == 0) continue;
							System.out.println(test);
							
							// Duration is then raised to the next multiple of 5, e.g. 1203 becomes
							// 1205.
							test.setValve(0);
							while(test.getDuration() % 5 != 0) test.setDuration(test.getDuration() + 1);
							// The first saved DL test of the file fixes the base pressure and
							// duration.
							if (basePressure == 0 && baseDuration == 0) {
								if (test.getName().equals("DL")) {
									basePressure = test.getPressure();
									baseDuration = test.getDuration();
								}
							}
							if (basePressure > 0 && baseDuration > 0) {
								// Once a base is set, a P-named test at or above the base pressure
								// and no more than 200 shorter than the base duration becomes VL;
								// e.g. base 1600/1000 turns a P test at 1600 with duration 850
								// into VL, since 850 ≥ 800.
								if (!test.getName().equals("DL") && test.getName().contains("P") && test.getPressure() >= basePressure && test.getDuration()>= baseDuration-200) {
									test.setName("VL");
								}
							}
							// Outlet is set true in both branches; only the valve differs, 0 for
							// LT or DL names and 1 otherwise.
							if (test.getName().contains("LT") || test.getName().contains("DL")) {
								test.setOutlet(true);
								test.setValve(0);
								
							} else {
								test.setOutlet(true);
								test.setValve(1);
							}							
							
							test.save();									
						}
					}
					i++;
				}
			}
		}
		
		// Commits the parsed rows before the SQL passes read them back.
		connection.commit();
		
		// adds missing LT tests, renames the P* tests and renumbers the tests of each injector
		try {
			// Injectors with a VL or DL test but no LT test get an LT test at the lowest of those
			// pressures, lasting 60, with filling 0 and variation 40; its item 1 is replaced by
			// the renumbering below.
			String sql = " SELECT t.injector_id, MIN(pressure) AS pressure "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id"
					+ " WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name = 'VL' OR t.test_name = 'DL') "
					+ "     AND t.injector_id NOT IN (select injector_id FROM tb_test WHERE test_name = 'LT')"
					+ "GROUP BY t.injector_id";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while(rs.next()) {

				TestPlan test = new TestPlan(rs.getLong("injector_id"));
				test.setNewID(-1L);
				test.setItem(1);
				test.setName("LT");
				test.setPressure(rs.getInt("pressure"));
				test.setDuration(60);
				test.setFilling(0.0);
				test.setVariation(40.0);
				test.setOutlet(true);
				test.save();
			}
			rs.close();
			// For each injector, the P-named tests at its lowest pressure become LL; this runs
			// first, so the following passes see only the P tests that are left.
			sql = " SELECT t.injector_id, MIN(pressure) AS pressure "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id"
					+ " WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id";
			
			rs = connection.createStatement().executeQuery(sql);
			SqlStatement sqlStatement = new SqlStatement("UPDATE tb_test "
					+ "      SET test_name = 'LL' WHERE injector_id = :id AND pressure = :pressure AND test_name LIKE 'P%'", connection);
			while(rs.next()) {
				sqlStatement.setParameter("pressure", rs.getInt("pressure"));
				sqlStatement.setParameter("id", rs.getLong("injector_id"));
				sqlStatement.executeUpdate();
			}
			rs.close();

			// Among the remaining P tests, those with the shortest duration become VE, and the
			// next pass turns every other P test into EM.
			sql = " SELECT t.injector_id, MIN(duration) AS duration "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id"
					+ " WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id";
			
			rs = connection.createStatement().executeQuery(sql);
			sqlStatement = new SqlStatement("UPDATE tb_test "
					+ "      SET test_name = 'VE' WHERE injector_id = :id AND duration = :duration AND test_name LIKE 'P%'", connection);
			while(rs.next()) {
				sqlStatement.setParameter("duration", rs.getInt("duration"));
				sqlStatement.setParameter("id", rs.getLong("injector_id"));
				sqlStatement.executeUpdate();
			}
			rs.close();
			sql = " SELECT t.injector_id "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id"
					+ " WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id";
			
			rs = connection.createStatement().executeQuery(sql);
			sqlStatement = new SqlStatement("UPDATE tb_test "
					+ "      SET test_name = 'EM'"
					+ "WHERE injector_id = :id AND test_name LIKE 'P%'", connection);
			while(rs.next()) {
				sqlStatement.setParameter("id", rs.getLong("injector_id"));
				sqlStatement.executeUpdate();
			}
			rs.close();
			// Rows are ordered per injector by a rank taken from name patterns (ST, BP, LT, DL, VL
			// or TP, EM, TL, LL, VE, then others), then by name, pressure and duration.
			String q = "select * \n  from tb_test\n" +
					"order by injector_id,\n" + 
					"         case \n" + 
					"              when test_name like '%ST%' then -1 \n"
					+ "              when test_name like '%BP%' then 0 \n"
					+ "              when test_name like '%LT%' then 1 \n"
					+ "              when test_name like '%DL%' then 2 \n"
					+ "              when test_name like '%VL%' or test_name like '%TP%' then 3 \n"
					+ "              when test_name like '%EM%' then 4 "
					+ "\n              when test_name like '%TL%' then 5 \n              when test_name like '%LL%' then 6\n              when test_name like '%VE%' then 10 \n         else 100 end,\n"
					+ "         test_name, "
					+ "        pressure, duration \n";
			rs = connection
					.createStatement().executeQuery(q);
			sqlStatement = new SqlStatement("UPDATE tb_test "
					+ "      SET test_item = :test_item WHERE id = :id", connection);
			// Numbering restarts at 1 whenever the injector ID changes, e.g. the LT, DL and VL
			// tests of one injector get items 1, 2 and 3.
			long injectorID = 0;
			int itemNo = 0;
			while (rs.next()) {
				if (injectorID != rs.getLong("injector_id")) {
					injectorID = rs.getLong("injector_id");
					itemNo = 0;
				}
				itemNo++;
				long id = rs.getLong("ID");
				sqlStatement.setParameter("test_item", itemNo);
				sqlStatement.setParameter("id", id);
				sqlStatement.executeUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ConfigStore.getConnection().commit();
		// After the final commit the database is sent SHUTDOWN COMPACT and the connection is
		// closed, so it cannot be used again in this run.
		connection.prepareStatement("SHUTDOWN COMPACT").execute();
		connection.close();
	}
}

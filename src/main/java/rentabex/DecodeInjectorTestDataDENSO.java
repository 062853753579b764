/*
 * Imports test plans from the tab-separated .txt files in ./testData. The header line gives the
 * injector type, manufacturer, name and voltage, and the first matching model is picked. Any
 * stored injector with the same name and description is replaced, and a new one is saved. Each
 * later line becomes one TestPlan of that injector. After all files are read, the shared
 * connection is committed, shut down and closed.
 */
package rentabex;

import config.ConfigStore;
import db.DbSequenceProvider;
import db.SqlStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.InjectorModel;
import ui.NumberUtil;
import ui.TestPlan;

public class DecodeInjectorTestDataDENSO {
	private final static Logger logger = LoggerFactory.getLogger(DecodeInjectorTestDataDENSO.class);

	private static final Connection connection = ConfigStore.getConnection();

	@SuppressWarnings("unused")
	public static void main(String[] args) throws Exception {

		for (File testData : new File("./testData/").listFiles()) {
			if (!testData.getName().toLowerCase().endsWith(".txt")) continue;
			System.out.println(testData.getName());
			int i = 0;
			try (Scanner scanner = new Scanner(testData)) {
				int injectorType = -1;
				Injector injector = null;
				String injectorName = "";
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					String[] field = line.split("\t");

					if (i == 0) {
						// The type comes from the fourth column when the header has more than
						// three columns, otherwise from the first; a result of 0 or less stops the
						// file.
						if (field.length>3) {
							injectorType = ui.NumberUtil.findIndex(NumberUtil.injectorTypes, field[3].toUpperCase());
						} else {
							injectorType = ui.NumberUtil.findIndex(NumberUtil.injectorTypes, field[0].toUpperCase());
						}
					}
					if (injectorType <= 0) break;

					if (i == 0) {
						InjectorModel model = null;
						int voltage = 12;
						// The default is 12; a sixth column containing 14V gives 12 and 28V gives
						// 24, otherwise a plain number is tried and kept only when it is 70 or
						// more, e.g. "110V" gives 110 while "48V" or unparsable text gives 0.
						if (field.length>5) voltage = field[5].toUpperCase().contains("14V") ? 12 :
								field[5].toUpperCase().contains("28V") ? 24 : 0;
						if (voltage==0 && field.length>5) {
							try {voltage = Integer.parseInt(field[5].replaceAll("V",""));if(voltage<70) voltage = 0;}
							catch (Exception e) {logger.error("", e);voltage = 0;}
						}
						// the first matching model is taken
						for (InjectorModel im : InjectorModel.models) {
								// The model must match the uppercased first column as manufacturer
								// and the derived voltage; without a match the rest of the file is
								// skipped.
								if (im.manufacturer.equals(field[0].toUpperCase()))
									if (im.voltage == voltage) {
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
						injector.setPiezo(model.voltage == 1 ? 1 : 0);
						injector.setInjectorType(injectorType);
						injector.setNewID(DbSequenceProvider.nextValue("SQ_INJECTOR"));
						injector.setDescription(field[0]+" "+field[1]);
						String injectorDescription = injector.getDescription();
						String params = "";
						injectorName = injector.getName();		
						// Tests and then injectors with this name and description are deleted and
						// committed before saving, so reimporting a file replaces its rows; SQL
						// errors are only logged.
						try {
							params="DELETE FROM tb_test       WHERE injector_id IN (SELECT x.id                              FROM tb_injector x                             WHERE x.injector_name = :injector_name                               AND x.description = :injector_description)";
							SqlStatement statement = new SqlStatement(params,
									connection);
							statement.setParameter("injector_name", injectorName);
							statement.setParameter("injector_description", injectorDescription);
							int rowsUpdated = statement.executeUpdate();
							logger.info("удалено тестов {}", rowsUpdated);
							connection.commit();
							statement.close();								
							params="DELETE FROM tb_injector      WHERE injector_name = :injector_name        AND description = :injector_description";
							statement = new SqlStatement(params,connection);
							statement.setParameter("injector_name", injectorName);
							statement.setParameter("injector_description", injectorDescription);
							rowsUpdated = statement.executeUpdate();
							logger.info("удалено тест-планов {}", rowsUpdated);
							connection.commit();
							statement.close();								
							
						} catch (SQLException e) {
							logger.error("", e);
						}			
						injector.save();
						System.out.println(injector);
					} else {
						TestPlan test = new TestPlan(injector.getID());
						test.setNewID(DbSequenceProvider.nextValue("SQ_TEST"));
						// The item is the line index, so the first data line is item 1.
						test.setItem(i);
						test.setName(field[0]);
						// Duration is cut down to a multiple of 10, e.g. 1235 becomes 1230; a
						// missing or empty third column gives 0.
						if (field.length <= 2 || field[2].isEmpty()) test.setDuration(0); else test.setDuration(Integer.valueOf(field[2])/10*10);
						test.setPressure(Integer.valueOf(field[1]));
						double filling = 0;
						double variation = 0;
						if (field.length > 4 && !field[4].isEmpty()) filling = Double.valueOf(field[4].replace(",", "."));
						if (field.length > 5 && !field[5].isEmpty()) variation = Double.valueOf(field[5].replace(",", "."));
						// LT lines whose filling and variation are both missing or zero default to
						// 50 and 35.
						if (filling == 0 && variation==0) {
							if (field[0].contains("LT")) {filling = 50; variation = 35;}
						}
						// Only names containing LT or DL are outlet tests.
						if (field[0].contains("LT") || field[0].contains("DL")) {
							test.setOutlet(true);
						} else {
							test.setOutlet(false);
						}
						// An empty or missing frequency reads as 0, and any value not in
						// NumberUtil.frequencies becomes 1000.
						int frequency = field.length <= 3 || field[3].isEmpty() ? 0 : Integer.valueOf(field[3]);
						if (!NumberUtil.containsValue(NumberUtil.frequencies, frequency)) frequency = 1000;
						test.setFrequency(frequency);
						test.setValve(0);
						test.setFilling(filling);
						test.setVariation(variation);
						test.save();
					}
					i++;
				}
			}
		}
		
		connection.commit();
		connection.prepareStatement("SHUTDOWN COMPACT").execute();
		connection.close();
	}
}

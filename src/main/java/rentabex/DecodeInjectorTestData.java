/*
 * Imports tab-separated injector test sheets from the .txt files in ./testData into the database
 * through one shared connection. The first line of each file describes an injector. From it the
 * code picks the injector type and an InjectorModel, removes rows left by an earlier import with
 * the same name and description, and saves a new Injector. Each later line becomes a TestPlan tied
 * to that injector's ID, so the header line must come first. After all files, the connection is
 * committed, the SHUTDOWN COMPACT statement runs and the connection is closed.
 */
package rentabex;

import config.ConfigStore;
import db.SqlStatement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;
import ui.InjectorModel;
import ui.NumberUtil;

public class DecodeInjectorTestData
{
  private final static Logger logger = LoggerFactory.getLogger(DecodeInjectorTestData.class);
  
  
  /**
   * Opened once when the class loads and used for every delete, commit and the final shutdown;
   * main closes it at the end.
   */
  private final static Connection dbConnection = ConfigStore.getConnection();
  
  
  @SneakyThrows
  public static void main(String[] args)
  {
    for (File file : new File("./testData/").listFiles())
    {
      if (!file.getName().toLowerCase().endsWith(".txt")) continue;
      
      
      System.out.println(file.getName());
      
      try (Scanner scanner = new Scanner(file);)
      {
        int iteration = 0;
        int injectorType = -1;
        Injector injector = null;
        while (scanner.hasNextLine())
        {
          // Fields are separated by a tab character, and the indexes used below refer to this
          // split.
          String[] row = scanner.nextLine().split("	");
          
          if (iteration == 0)
          {
            // Only the header line sets the type: a row with fewer than seven fields gives -1,
            // otherwise the uppercased fourth field is looked up in NumberUtil.injectorTypes.
            injectorType = row.length > 6 ? NumberUtil.findIndex(NumberUtil.injectorTypes, row[3].toUpperCase()) : -1;
          }
          // A type of 0 or below stops reading this file before anything is deleted or saved; the
          // check runs on every line, but only the header changes the value.
          if (injectorType <= 0) break;
          
          if (iteration == 0)
          {
            InjectorModel model = null;
            int voltage = 0;
            
            // The voltage comes from the sixth field: a 14V label maps to 12 and a 28V label to
            // 24.
            if (row[5].toUpperCase().contains("14V")) voltage = 12;
            else if (row[5].toUpperCase().contains("28V")) voltage = 24;
            
            // Other labels are parsed as a plain number once V is removed, and values under 70 are
            // dropped. So '220V' gives 220 but '12V' gives 0, as does text that fails to parse,
            // which is logged.
            if (voltage == 0)
            {
              try
              {
                voltage = Integer.parseInt(row[5].replaceAll("V", ""));
                if (voltage < 70) voltage = 0;
              }
              catch (Exception ex)
              {
                logger.error("", ex);
                voltage = 0;
              }
            }
            
            // model lookup: by manufacturer and name, then by voltage, then any of the manufacturer
            for (InjectorModel candidate : InjectorModel.models)
            {
              if (candidate.manufacturer.equals(row[3].toUpperCase())
                && candidate.name.equals(row[2].toUpperCase()))
              {
                model = candidate;
                break;
              }
            }
            
            if (model == null)
            {
              for (InjectorModel candidate : InjectorModel.models)
              {
                if (candidate.manufacturer.equals(row[3].toUpperCase())
                  && candidate.voltage == voltage)
                {
                  model = candidate;
                  break;
                }
              }
            }
              
            if (model == null)
            {
              for (InjectorModel candidate : InjectorModel.models)
              {
                if (candidate.manufacturer.equals(row[3].toUpperCase()))
                {
                  model = candidate;
                  break;
                }
              }
            }
            
            if (model == null)
            {
              // Logs the name, manufacturer and voltage fields of a header that matched no model
              // in any pass.
              logger.error("{}", row[2] + " " + row[3] + " " + row[5]);

              for (InjectorModel candidate : InjectorModel.models)
              {
                if (candidate.manufacturer.equals(row[3].toUpperCase()))
                {
                  model = candidate;
                  break;
                }
              }
            }

            injector = new Injector();
            injector.setName      (row[1]);
            injector.setOpenTypeID(model.code);
            injector.setOpenType  (model.name);
            injector.setPower     (model.voltage);
            // The piezo flag is set only for models whose voltage value is 1.
            injector.setPiezo     (model.voltage == 1 ? 1 : 0);
            injector.setInjectorType(injectorType);
            injector.setNewID(null);
            // The name and description together identify this injector for the deletes below, so
            // importing the same file again replaces the earlier rows.
            injector.setDescription(row[3] + " " + row[5] + " " + row[6]);

            String injectorName = injector.getName();
            String injectorDescription = injector.getDescription();
            try
            {
              // Tests are deleted first because their delete finds injector IDs through
              // tb_injector. Deleting the injectors first would leave those tests in place. Each
              // delete is committed on its own.
              SqlStatement st;
              st = new SqlStatement(
                 "DELETE FROM tb_test "
               + "      WHERE injector_id IN (SELECT x.id "
               + "                             FROM tb_injector x "
               + "                            WHERE x.injector_name = :injector_name "
               + "                              AND x.description = :injector_description)",
                dbConnection);
                st.setParameter("injector_name", injectorName);
                st.setParameter("injector_description", injectorDescription);
                logger.info("удалено тестов {}", st.executeUpdate());
                dbConnection.commit();
              st.close();

              st = new SqlStatement(
                 "DELETE FROM tb_injector "
               + "      WHERE injector_name = :injector_name "
               + "        AND description = :injector_description",
                dbConnection);
                st.setParameter("injector_name", injectorName);
                st.setParameter("injector_description", injectorDescription);
                logger.info("удалено тест-планов {}", st.executeUpdate());
                dbConnection.commit();
              st.close();
            }
            catch (SQLException ex)
            {
              // A failed delete is only logged, and the new injector is still saved.
              logger.error("", ex);
            }
            
            injector.save();
            
            System.out.println(injector);
          }
          else
          {
            // Test lines depend on the header having saved the injector, whose ID links each plan.
            // The item number is the line's position, starting at 1.
            TestPlan testPlan = new TestPlan(injector.getID());
            testPlan.setNewID(null);
            testPlan.setItem(iteration);
            testPlan.setName(row[3]);
            testPlan.setDuration(Integer.valueOf(row[4]));
            testPlan.setPressure(Integer.valueOf(row[5]));
            
            double filling = 0;
            double variation = 0;
            double fillingOut = 0;
            double variationOut = 0;
            
            // Fields seven to ten hold inlet and outlet filling and variation, written with a
            // decimal comma; empty fields stay 0.
            if (!row[6].isEmpty()) filling  = Double.valueOf(row[6].replace(",", "."));
            if (!row[7].isEmpty()) variation = Double.valueOf(row[7].replace(",", "."));
            if (!row[8].isEmpty()) fillingOut = Double.valueOf(row[8].replace(",", "."));
            if (!row[9].isEmpty()) variationOut = Double.valueOf(row[9].replace(",", "."));
            
            // Inlet values set outlet to false and outlet values set it to true, so a row with
            // both ends up as outlet. A row with neither never calls setOutlet.
            if (filling > 0 || variation > 0)
            {
              testPlan.setOutlet(false);
            }
            
            if (fillingOut > 0 || variationOut > 0)
            {
              testPlan.setOutlet(true);
            }
            
            int freq = Integer.valueOf(row[12]);
            // A frequency that is not in NumberUtil.frequencies falls back to 1000.
            if (!NumberUtil.containsValue(NumberUtil.frequencies, freq))
            {
              freq = 1000;
            }
            testPlan.setFrequency(freq);
            
            // The valve is used only when the twelfth field reads TRUE, in any case, and the
            // injector type index is 2.
            if (row[11].toUpperCase().equals("TRUE") && injectorType == 2)
            {
              testPlan.setValve(1);
            }
            else
            {
              testPlan.setValve(0);
            }
            
            // The larger value of each inlet/outlet pair is stored: filling '3,5' with an empty
            // outlet filling gives 3.5.
            testPlan.setFilling  (Math.max(filling, fillingOut));
            testPlan.setVariation(Math.max(variation, variationOut));

            testPlan.save();
          }
          iteration++;
        }
      }
    }
    
    // Runs once, after every file has been read.
    dbConnection.commit();
    dbConnection.prepareStatement("SHUTDOWN COMPACT").execute();
    dbConnection.close();
  }
}

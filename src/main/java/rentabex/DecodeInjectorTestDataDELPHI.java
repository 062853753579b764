/*
 * Imports the Delphi form of the tab-separated injector test sheets: only .txt files in ./testData
 * whose names start with delphi, with every field trimmed. The first line gives the injector type,
 * a model matched by manufacturer and voltage, and a new Injector. That Injector replaces any
 * earlier one with the same name and description. Each following line becomes a TestPlan linked to
 * it. Both get their IDs from the SQ_INJECTOR and SQ_TEST sequences. At the end the shared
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

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;
import ui.InjectorModel;
import ui.NumberUtil;

public class DecodeInjectorTestDataDELPHI
{
  private final static Logger logger = LoggerFactory.getLogger(DecodeInjectorTestDataDELPHI.class);
  
  
  private final static Connection dbConnection = ConfigStore.getConnection();
  
  
  @SneakyThrows
  public static void main(String[] args)
  {
    for (File file : new File("./testData/").listFiles())
    {
      if (!file.getName().toLowerCase().startsWith("delphi")) continue;
      if (!file.getName().toLowerCase().endsWith(".txt")) continue;
      
      
      System.out.println(file.getName());
      
      try (Scanner scanner = new Scanner(file);)
      {
        int iteration = 0;
        int injectorType = -1;
        Injector injector = null;
        while (scanner.hasNextLine())
        {
          String[] row = scanner.nextLine().split("	");
          // Trimming strips padding around fields, so the empty checks and number parsing below
          // see bare values.
          for (int i = 0; i < row.length; i++)
          {
            row[i] = row[i].trim();
          }

          if (iteration == 0)
          {
            // The header's type name is in the fourth field when the row has more than three
            // fields, otherwise in the first.
            if (row.length > 3)
            {
              injectorType = NumberUtil.findIndex(NumberUtil.injectorTypes, row[3].toUpperCase());
            }
            else
            {
              injectorType = NumberUtil.findIndex(NumberUtil.injectorTypes, row[0].toUpperCase());
            }
          }
          // A type of 0 or below stops reading this file.
          if (injectorType <= 0) break;

          if (iteration == 0)
          {
            InjectorModel model = null;
            // A header with six or fewer fields keeps the default of 12. Otherwise 14V gives 12,
            // 28V gives 24, and any other label is parsed once V is removed, where anything below
            // 70 or unparsable becomes 0; for example, '110V' gives 110.
            int voltage = 12;
            if (row.length > 5)
            {
              if (row[5].toUpperCase().contains("14V"))
              {
                voltage = 12;
              }
              else if (row[5].toUpperCase().contains("28V"))
              {
                voltage = 24;
              }
              else
              {
                voltage = 0;
              }
            }
            
            if (voltage == 0 && row.length > 5)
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

            // Only a model whose manufacturer equals the first field and whose voltage matches is
            // accepted. If none matches, the break ends this file with nothing deleted or saved.
            for (InjectorModel candidate : InjectorModel.models)
            {
              if (candidate.manufacturer.equals(row[0].toUpperCase())
                && candidate.voltage == voltage)
              {
                model = candidate;
                break;
              }
            }
            if (model == null) break;

            injector = new Injector();
            injector.setName(row[1]);
            injector.setOpenTypeID(model.code);
            injector.setOpenType(model.name);
            injector.setPower(model.voltage);
            injector.setPiezo(model.voltage == 1 ? 1 : 0);
            injector.setInjectorType(injectorType);
            // The injector's ID is drawn from the SQ_INJECTOR sequence before saving, and the test
            // plans read it back through getID.
            injector.setNewID(DbSequenceProvider.nextValue("SQ_INJECTOR"));
            // The description is the manufacturer plus the name, the pair the deletes below match
            // on.
            injector.setDescription(row[0] + " " + row[1]);

            String injectorName = injector.getName();
            String injectorDescription = injector.getDescription();
            try
            {
              SqlStatement st;
              // Tests are removed before injectors because their delete finds the IDs through
              // tb_injector. Each delete is committed separately, and a failure is only logged
              // before the save.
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
              logger.error("", ex);
            }
            
            injector.save();
            
            System.out.println(injector);
          }
          else
          {
            TestPlan testPlan = new TestPlan(injector.getID());
            testPlan.setNewID(DbSequenceProvider.nextValue("SQ_TEST"));
            testPlan.setItem(iteration);
            testPlan.setName(row[0]);
            
            if (row.length <= 2 || row[2].isEmpty())
            {
              testPlan.setDuration(0);
            }
            else
            {
              // The duration from the third field is rounded down to a multiple of 10 by integer
              // division, so 127 gives 120; a missing or empty field gives 0.
              testPlan.setDuration(Integer.valueOf(row[2])/10*10);
            }
            testPlan.setPressure(Integer.valueOf(row[1]));
            
            double filling = 0;
            double variation = 0;
            
            // Filling and variation use a decimal comma and stay 0 when the field is absent or
            // empty; these sheets have no separate outlet pair.
            if (row.length > 4 && !row[4].isEmpty()) filling  = Double.valueOf(row[4].replace(",", "."));
            if (row.length > 5 && !row[5].isEmpty()) variation = Double.valueOf(row[5].replace(",", "."));
            
            // Every plan is marked as outlet. The valve is off for test names containing LT or DL
            // and on for all others.
            if (row[0].contains("LT") || row[0].contains("DL"))
            {
              testPlan.setOutlet(true);
              testPlan.setValve(0);
            }
            else
            {
              testPlan.setOutlet(true);
              testPlan.setValve(1);
            }
            
            
            // The frequency comes from the fourth field and is taken as 0 when missing. It is then
            // replaced by 1000 unless it appears in NumberUtil.frequencies.
            int freq = row.length <= 3 || row[3].isEmpty() ? 0 : Integer.valueOf(row[3]);
            if (!NumberUtil.containsValue(NumberUtil.frequencies, freq))
            {
              freq = 1000;
            }
            testPlan.setFrequency(freq);
            
            testPlan.setFilling  (filling);
            testPlan.setVariation(variation);

            testPlan.save();
          }
          iteration++;
        }
      }
    }
    
    // Runs once after all files: a final commit, then the SHUTDOWN COMPACT statement, then the
    // connection is closed.
    dbConnection.commit();
    dbConnection.prepareStatement("SHUTDOWN COMPACT").execute();
    dbConnection.close();
  }
}

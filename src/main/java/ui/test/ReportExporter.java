/*
 * Exports every entry of TestPlan.data as one tab-separated row (name, LT/DL flag, pressure,
 * duration, first result) to a timestamped text file under testData/out, and returns that file's
 * path. Null fields become empty cells, and commas in the result become dots.
 */
package ui.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;

public class ReportExporter {

    private final static Logger LOG = LoggerFactory.getLogger(ReportExporter.class);

    public static String exportPlans(Injector injector) {
        String retVal = "";
        // The name has minute precision, so two exports for one injector within the same minute
        // use the same file, and the writer overwrites it rather than appending.
        File file = new File("testData/out/" + injector.getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".txt");
        file.getParentFile().mkdirs();
        try (PrintWriter pw = new PrintWriter(new FileWriter(file, false))) {

            for (TestPlan tp : TestPlan.data) {
                pw.printf("%s\t%s\t%s\t%s\t%s\n",
                        tp.getName() == null ? "" : tp.getName(),
                        tp.getName() != null
                        && (tp.getName().toUpperCase().contains("LT")
                        || tp.getName().toUpperCase().contains("DL")) ? "1" : "0", // "1" - LT/DL, "0" - other
                        tp.getPressure() == null ? "" : tp.getPressure(),
                        tp.getDuration() == null ? "" : tp.getDuration(),
                        tp.getResult1() == null ? "" : tp.getResult1().toString().replace(",", ".")
                );
            }

            // Reached only after every row is written; any exception leaves the empty string as
            // the return value.
            retVal = file.toString();

        } catch (Exception ex) {
            LOG.error("", ex);
        }

        return retVal;
    }

}

/*
 * Holds a static catalogue of injector families, a per-key table of value segments with the point
 * grids expanded from it, and per-family target tables read lazily from tab-separated class-path
 * resources. Class initialisation builds bands first, then grids from bands through concat, then
 * the injector list. The first findInjector call runs loadTargets once, which attaches a target
 * table to each family whose name matches a resource file. findFamily scans the same list by
 * reference code without loading anything, and getGrid hands out the precomputed grids. All state
 * is static and shared by every caller.
 */
package evroZa;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class C3I {

    private static final Logger log = LoggerFactory.getLogger(C3I.class);

    /**
     * These values are the keys of both bands and grids; the grids initializer looks each one up
     * in bands, so a value added here without a bands entry makes bands.get return null and class
     * initialisation fail.
     */
    public final static int[]     frequencies = {400, 800, 1600};

    /**
     * Each key maps to four segments in ascending order; a segment is a start, an inclusive end
     * and a step, and the grid for that key is built from them.
     */
    private final static TreeMap<Integer, Segment[]> bands       = new TreeMap<Integer, Segment[]>()
    {{
        /*
        180.00	-	384.80	step	25.6
        410.40	-	973.60	step	51.2
        1024.80	-	1383.20	step	51.2
        1434.40	-	1536.80	step	51.2
        * */
        put(400, new Segment[]{new Segment(180, 384.80, 25.6), new Segment(410.40, 973.60, 51.2), new Segment(1024.80, 1383.20, 51.2), new Segment(1434.40, 1536.80, 51.2)});
        /*
        180.00	-	560.80	3.2
        564.00	-	877.60	step	6.4
        884.00	-	1575.20	step	6.4
        1581.6	-	1594.40	step	6.4
         */
        put(800, new Segment[]{new Segment(180, 560.80, 3.2), new Segment(564, 877.60, 6.4), new Segment(884, 1575.20, 6.4), new Segment(1581.6, 1594.4, 6.4)});

        /*
        180.00	-	397.60	3.2
        401.60	-	996.80	step	6.4
        1000.00	-	1576.00	step	6.4
        1582.40	-	1595.20	step	6.4
         */
        put(1600, new Segment[]{new Segment(180, 397.60, 3.2), new Segment(401.60, 996.80, 6.4), new Segment(1000, 1576, 6.4), new Segment(1582.4, 1595.2, 6.4)});
    }};
    /**
     * Must stay declared after bands, because static fields initialise in source order and this
     * initializer reads bands; if the order were swapped, bands would still be null here.
     */
    private final static TreeMap<Integer, double[]> grids = new TreeMap<Integer, double[]>()
    {{
        for(int pressure :frequencies) {
            double[] target = new double[0];
            // Segments are expanded in array order and appended, so the resulting grid ascends
            // across segment boundaries.
            for (Segment seg :bands.get(pressure)) {
                // grid points are counted in tenths to stay in integer arithmetic
                int start = (int) (seg.start * 10);
                int end   = (int) (seg.end * 10);
                int step  = (int) (seg.step * 10);
                // Integer division floors, so the end point is included only when the span is an
                // exact multiple of the step. Example, key 400 first segment: start 1800, end
                // 3848, step 256, (3848 - 1800) / 256 = 8, giving 9 points from 180.0 to 384.8.
                double[] tmp = new double[(end - start) / step + 1];
                for (int i = 0; i < tmp.length; i++) {
                    // Dividing the tenths back by 10.0 keeps each point free of the error that
                    // repeatedly adding 25.6 would accumulate.
                    tmp[i] = (start + step * i) / 10.0;
                }
                // Each segment allocates a new array one segment longer. For key 800 the first
                // segment alone adds (5608 - 1800) / 32 + 1 = 120 points.
                target = concat(target, tmp);
            }
            put(pressure, target);
        }
    }};

    /**
     * Order matters: findInjector and findFamily both return the first match in this list.
     */
    private static ArrayList<InjectorC3I> injectors = new ArrayList<InjectorC3I>()
    {{
        add(new InjectorC3I("F25", 2, 1.5, 0.5, 3.0, 5.0, 37.0, 52.0, 90.0, 2.5, 10.0, 43.0, 61.0, 90.0, "EJBR03801D, EJBR06001D, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F26", 2, 1.5, 0.5, 3.0, 6.5, 38.0, 53.0, 95.0, 2.5, 12.0, 40.0, 62.0, 95.0, "EJBR04501D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F27", 2, 1.5, 0.5, 3.0, 6.0, 40.0, 53.0, 100.0, 3.0, 10.0, 40.0, 68.0, 100.0, "EJBR04401D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F28", 2, 1.5, 0.5, 3.0, 6.0, 44.0, 62.0, 100.0, 3.0, 12.5, 54.0, 76.0, 100.0, "EJBR03901D, EJBR03902D, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F29", 2, 1.5, 0.5, 3.0, 6.5, 37.0, 51.0, 95.0, 2.5, 12.0, 40.0, 62.0, 95.0, "EJBR04201D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F30", 2, 1.5, 0.5, 3.0, 5.0, 28.0, 42.0, 75.0, 3.0, 10.0, 38.0, 52.0, 75.0, "EJBR05501D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F31", 2, 1.5, 0.5, 3.0, 7.0, 42.0, 55.0, 70.0, 3.0, 14.0, 45.0, 62.0, 100.0, "EJBR05301D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F32", 2, 1.5, 0.5, 3.0, 1.9, 28.0, 40.0, 54.0, 1.5, 7.5, 34.0, 53.0, 76.0, "EJBR06101D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F33", 2, 1.5, 0.5, 3.0, 2.0, 23.0, 31.0, 55.0, 2.0, 2.5, 28.0, 38.0, 55.0, "EJBR05601D, 28232234, 28237259, , , , , , , ", "", "", ""));
        add(new InjectorC3I("F34", 2, 1.5, 0.5, 3.0, 1.7, 30.0, 45.0, 60.0, 2.5, 8.0, 43.0, 58.0, 80.0, "EJBR06201D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F36", 2, 1.5, 0.5, 3.0, 1.0, 32.0, 39.0, 65.0, 1.5, 7.0, 35.0, 43.0, 65.0, "EMBR00201D, EMBR00202D, EMBR00203D, 28235143, , , , , , ", "", "", ""));
        add(new InjectorC3I("F37", 3, 1.5, 0.5, 3.0, 1.5, 36.5, 46.0, 95.0, 1.5, 5.0, 40.0, 54.0, 95.0, "EMBR00001D, EMBR00002D, 28334532, 28342997, 28348371, , , , , ", "", "", ""));
        add(new InjectorC3I("F38", 3, 1.5, 0.5, 3.0, 0.6, 36.0, 48.0, 70.0, 1.5, 1.7, 47.0, 62.0, 100.0, "28271551, 28348370, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F39", 3, 1.5, 0.5, 3.0, 0.9, 31.5, 50.0, 85.0, 1.5, 5.0, 42.0, 57.0, 95.0, "28230891, 28343002, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F40", 3, 1.5, 0.5, 3.0, 4.0, 37.0, 49.0, 70.0, 2.0, 6.0, 44.0, 60.0, 80.0, "EMBR00101D, EMBR00101DP, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F41", 2, 1.5, 0.5, 3.0, 1.0, 36.0, 44.0, 60.0, 1.5, 4.0, 42.0, 52.0, 95.0, "28229873, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F42", 2, 1.5, 0.5, 3.0, 1.5, 33.0, 52.0, 65.0, 2.0, 8.0, 45.0, 56.0, 95.0, "28236381, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F43", 2, 1.5, 0.5, 3.0, 1.8, 40.0, 47.0, 100.0, 3.0, 11.0, 40.0, 57.0, 100.0, "EMBR00301D, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F44", 3, 1.5, 0.5, 3.0, 1.0, 24.0, 34.0, 45.0, 1.1, 4.7, 26.0, 39.0, 45.0, "28231462, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F45", 3, 1.5, 0.5, 3.0, 3.0, 42.0, 53.0, 95.0, 3.7, 5.5, 44.0, 66.0, 95.0, "28264951, 28239766, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F46", 3, 1.5, 0.5, 3.0, 5.0, 35.0, 43.0, 95.0, 4.3, 3.0, 44.0, 56.0, 95.0, "28264952, 28239769, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F47", 2, 1.5, 0.5, 3.0, 4.5, 32.0, 45.0, 70.0, 3.0, 5.0, 41.0, 51.0, 80.0, "28231014, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F48", 3, 1.5, 0.5, 3.0, 2.0, 23.0, 30.0, 45.0, 2.0, 3.0, 29.0, 39.0, 65.0, "28229876, 28379457, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F49", 2, 1.5, 0.5, 3.0, 3.0, 27.0, 36.0, 48.0, 1.5, 7.0, 34.0, 42.0, 68.0, "28234058, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F50", 3, 1.5, 0.5, 3.0, 1.4, 19.0, 35.0, 49.0, 1.5, 1.2, 29.0, 44.0, 60.0, "28269978, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F51", 3, 1.5, 0.5, 3.0, 1.3, 25.0, 37.0, 52.0, 1.6, 5.0, 35.0, 43.0, 80.0, "28320793, 28387256, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F53", 2, 1.5, 0.5, 3.0, 1.0, 36.0, 46.0, 60.0, 2.0, 9.0, 43.0, 54.0, 80.0, "28288104, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F55", 3, 1.5, 0.5, 3.0, 2.1, 33.0, 50.0, 65.0, 1.5, 1.8, 43.0, 58.0, 85.0, "28308779, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F56", 3, 1.5, 0.5, 3.0, 0.5, 32.0, 44.0, 60.0, 1.3, 1.5, 44.0, 53.0, 95.0, "28272472, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F57", 3, 1.5, 0.5, 3.0, 1.0, 33.0, 45.0, 61.0, 1.5, 2.0, 37.0, 52.0, 90.0, "28307309, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F58", 3, 1.5, 0.5, 3.0, 1.0, 36.0, 45.0, 65.0, 1.2, 2.0, 41.0, 63.0, 96.0, "28319895, 28388960, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F59", 3, 1.5, 0.5, 3.0, 1.4, 25.0, 35.0, 50.0, 1.4, 0.5, 32.0, 41.0, 70.0, "28317158, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F60", 3, 1.5, 0.5, 3.0, 2.5, 42.0, 53.0, 70.0, 2.3, 5.0, 49.0, 62.0, 105.0, "28292089, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F61", 2, 1.5, 0.5, 3.0, 1.9, 30.0, 37.0, 55.0, 1.9, 2.0, 29.0, 51.0, 70.0, "28253155, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F62", 2, 1.5, 0.5, 3.0, 1.8, 31.0, 39.0, 50.0, 2.1, 1.0, 34.0, 46.0, 70.0, "28288930, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F63", 3, 1.5, 0.5, 3.0, 6.0, 48.0, 64.0, 85.0, 1.5, 8.0, 57.0, 76.0, 110.0, "28270450, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F64", 2, 1.5, 0.5, 3.0, 1.3, 28.0, 36.0, 45.0, 1.3, 8.0, 35.0, 43.0, 55.0, "28247584, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F65", 2, 1.5, 0.5, 3.0, 9.0, 35.0, 44.0, 55.0, 2.0, 8.0, 41.0, 53.0, 80.0, "28240131, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F66", 2, 1.5, 0.5, 3.0, 2.0, 21.0, 34.0, 40.0, .2, 2.4, 22.0, 36.0, 55.0, "28240130, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F67", 3, 1.5, 0.5, 3.0, 1.3, 26.0, 33.0, 41.0, .8, 4.0, 28.0, 41.0, 75.0, "28301796, 28424049, , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F68", 2, 1.5, 0.5, 3.0, 1.4, 32.0, 42.0, 50.0, 1.8, 7.0, 33.0, 48.0, 75.0, "28320083, , , , , , , , , ", "", "", ""));
        add(new InjectorC3I("F69", 3, 1.5, 0.5, 3.0, 1.0, 29.0, 37.0, 50.0, 1.8, 7.0, 32.0, 40.0, 75.0, "28332705, , , , , , , , , ", "", "", ""));
    }};


    /**
     * Set to true even when loadTargets logs a failure, so loading is never retried during the
     * life of the class.
     */
    private static boolean loaded = false;

    /**
     * Loads targets on the first call only, then returns the first family whose name equals the
     * argument. A family whose target calc is still null is treated as not found, so the result is
     * null both for unknown names and for families without target data.
     */
    public static InjectorC3I findInjector(String name) {
        if(!loaded) {
            loadTargets();
            loaded = true;
        }
        for (InjectorC3I inj : injectors) {
            if (inj.getP_FAM_NAME().equals(name) && inj.getTargetCalc() != null)
                return inj;
        }
        return null;
    }

    // the family whose P_INJ_REF lists the injector
    public static InjectorC3I findFamily(String injectorName) {
        // Needs no loaded targets. The reference string is split on ", " and compared by exact
        // string equality; split drops trailing empty strings, so the blank padding at the end of
        // a list adds no entries.
        for (InjectorC3I inj : injectors) {
            if (Arrays.asList(inj.getP_INJ_REF().split(", ")).contains(injectorName))
                return inj;
        }
        return null;
    }

    /**
     * Returns null for any key other than 400, 800 or 1600. The returned array is the stored one,
     * so writing into it changes the grid for every later caller.
     */
    public static double[] getGrid(int pressure) {
        return grids.get(pressure);
    }

    /**
     * A single try surrounds the whole loop, so the first missing resource or malformed line stops
     * loading of all remaining files. Families already processed keep their tables.
     */
    private static void loadTargets() {
        try {
            String[] fileNames = {
                  "F25.dat", "F26.dat", "F27.dat", "F28.dat", "F29.dat",
                  "F31.dat", "F33.dat", "F40.dat", "F45.dat", "F46.dat"
              };

            for(String fname: fileNames) {
                // For "F25.dat" the family name is "F25" and the remainder is ".dat"; the first
                // three characters must equal a family name exactly.
                String goalName     = fname.substring(0, 3);
                String goalFileName = fname.substring(3);
                for (InjectorC3I inj : injectors) {
                    if (inj.getP_FAM_NAME().equals(goalName)) {
                        // The target code is derived only from the file name, by appending a fixed
                        // zero suffix to the remainder.
                        inj.setP_TARGET_CODE(goalFileName + "00000000000000000");
                        // The relative name resolves against this class's package. A missing
                        // resource yields null, and the reader constructor then throws into the
                        // outer catch.
                        InputStream in = C3I.class.getResourceAsStream(fname);
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                            TreeMap<Integer, LinkedList<TestDataCalc>> tc = new TreeMap<>();
                            String line;
                            while ((line = br.readLine()) != null) {
                                // Each line needs at least four tab-separated columns: an integer
                                // key, then pulse, result and response time. Extra columns are
                                // ignored, and fewer columns or unparsable numbers abort loading.
                                String[] test = line.split("\t");
                                int     pressure     = Integer.valueOf(test[0]);
                                double  pulse        = Double.valueOf(test[1]);
                                double  result       = Double.valueOf(test[2]);
                                double  responseTime = Double.valueOf(test[3]);
                                // Rows are grouped by their first column, and each group keeps the
                                // row order of the file; the TreeMap keeps the keys in ascending
                                // order.
                                if (tc.get(pressure) == null)
                                    tc.put(pressure, new LinkedList<>());
                                tc.get(pressure).add(new TestDataCalc(pulse, result, responseTime));
                            }
                            // Each group is copied into an array of its exact size, with row order
                            // and ascending key order preserved.
                            TreeMap<Integer, TestDataCalc[]> tcm = new TreeMap<>();
                            for (Map.Entry<Integer, LinkedList<TestDataCalc>> entry : tc.entrySet()) {
                                Integer key = entry.getKey();
                                LinkedList<TestDataCalc> value = entry.getValue();
                                TestDataCalc[] tmp = new TestDataCalc[value.size()];
                                for(int i = 0; i < tmp.length; ++i)
                                    tmp[i] = value.get(i);
                                tcm.put(key, tmp);
                            }
                            // Each family with the matching name gets its own table, read from a
                            // fresh stream, so two families sharing a name would each read the
                            // file.
                            inj.setTargetCalc(tcm);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    // appends only the first of the given arrays
    public static double[] concat(double[] first, double[]... rest) {
        // Requires at least one array after first; calling it with only first throws on rest[0].
        // Example: first of length 9 and rest[0] of length 120 give 129 elements, with copyOf
        // keeping first and arraycopy filling from index 9.
        int totalLength = first.length;
        totalLength += rest[0].length;
        double[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        System.arraycopy(rest[0], 0, result, offset, rest[0].length);
        return result;
    }

    /**
     * Forces a target load without setting loaded, then prints the family count, which is 42 from
     * the list above.
     */
    public static void main(String[] args) {
        C3I.loadTargets();
        System.out.println(injectors.size());
    }

    /**
     * An immutable range description, read only by the grids initializer.
     */
    private static final class Segment {
        final double start;
        final double end;
        final double step;

        public Segment(double start, double end, double step) {
            this.start = start;
            this.end   = end;
            this.step  = step;
        }
    }
}

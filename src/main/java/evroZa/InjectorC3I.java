/*
 * Mutable holder for one injector's data: family name, references, target and source codes, the
 * int P_FAM_METHODCK, P_Q_ORIGINE with its P2 minimum and maximum, and the phase 3 and phase 4
 * values. It also carries two lists of TestData and two TreeMaps of TestDataCalc arrays keyed by
 * integer. FrdC3I copies one field by field through the no-arg constructor and setters, and also
 * obtains instances from JSON through Jackson. Each getter and setter reads or writes exactly one
 * field.
 */
package evroZa;

import java.util.ArrayList;
import java.util.TreeMap;

public class InjectorC3I {
    private String P_FAM_NAME;
    private String P_INJ_REF;
    private String P_TARGET_REF;
    private String P_TARGET_CODE;
    private String P_SOURCE_CODE;
    private int P_FAM_METHODCK;
    private double P_Q_ORIGINE;
    private double P_Q_P2_CMIN;
    private double P_Q_P2_CMAX;
    /**
     * The accessors for these fields use P3/P4 names (getP_Q1_P3 and so on). Under Jackson's
     * defaults, JSON keys follow those accessor names, not these private field names.
     */
    private double phase3Q1;
    private double phase3Q2;
    private double phase3Q3;
    private double phase3Q4;
    private double phase4Q0;
    private double phase4Q1;
    private double phase4Q2;
    private double phase4Q3;
    private double phase4Q4;

    /**
     * Start as empty lists. Their getters rebuild an empty list if a setter or the JSON data
     * stores null, so callers of the getters never receive null.
     */
    private ArrayList<TestData> targetData = new ArrayList<TestData>();
    private ArrayList<TestData> sourceData = new ArrayList<TestData>();

    /**
     * Unlike the test-data lists, these start null and their getters return them unchanged, so
     * readers must handle null until a setter supplies a map.
     */
    private TreeMap<Integer, TestDataCalc[]> targetCalc;
    private TreeMap<Integer, TestDataCalc[]> sourceCalc;

    /**
     * The parameter order differs from the field order: the reference and code strings come last.
     * Nothing is validated. The test-data lists keep their empty defaults and both calc maps stay
     * null.
     */
    public InjectorC3I(
            String famName,
            int famMethodCk,
            double qOrigine,
            double qP2Cmin,
            double qP2Cmax,
            double q1P3,
            double q2P3,
            double q3P3,
            double q4P3,
            double q0P4,
            double q1P4,
            double q2P4,
            double q3P4,
            double q4P4,
            String injRef,
            String targetRef,
            String targetCode,
            String sourceCode) {

        this.P_FAM_NAME = famName;
        this.P_FAM_METHODCK = famMethodCk;
        this.P_TARGET_REF = targetRef;
        this.P_TARGET_CODE = targetCode;
        this.P_SOURCE_CODE = sourceCode;

        this.P_Q_ORIGINE = qOrigine;
        this.P_Q_P2_CMIN = qP2Cmin;
        this.P_Q_P2_CMAX = qP2Cmax;

        this.phase3Q1 = q1P3;
        this.phase3Q2 = q2P3;
        this.phase3Q3 = q3P3;
        this.phase3Q4 = q4P3;

        this.phase4Q0 = q0P4;
        this.phase4Q1 = q1P4;
        this.phase4Q2 = q2P4;
        this.phase4Q3 = q3P4;
        this.phase4Q4 = q4P4;

        this.P_INJ_REF = injRef;
    }

    /**
     * Empty strings and zeros, so no string field starts null. Jackson's readValue in FrdC3I needs
     * this no-argument constructor to create instances before calling the setters.
     */
    public InjectorC3I() {
        this.P_FAM_NAME = "";
        this.P_FAM_METHODCK = 0;
        this.P_TARGET_REF = "";
        this.P_TARGET_CODE = "";
        this.P_SOURCE_CODE = "";

        this.P_Q_ORIGINE = 0.0;
        this.P_Q_P2_CMIN = 0.0;
        this.P_Q_P2_CMAX = 0.0;

        this.phase3Q1 = 0.0;
        this.phase3Q2 = 0.0;
        this.phase3Q3 = 0.0;
        this.phase3Q4 = 0.0;

        this.phase4Q0 = 0.0;
        this.phase4Q1 = 0.0;
        this.phase4Q2 = 0.0;
        this.phase4Q3 = 0.0;
        this.phase4Q4 = 0.0;

        this.P_INJ_REF = "";
    }

    public String getP_FAM_NAME() {
        return P_FAM_NAME;
    }

    public void setP_FAM_NAME(String famName) {
        this.P_FAM_NAME = famName;
    }

    public int getP_FAM_METHODCK() {
        return P_FAM_METHODCK;
    }

    public void setP_FAM_METHODCK(int famMethodCk) {
        this.P_FAM_METHODCK = famMethodCk;
    }

    public String getP_INJ_REF() {
        return P_INJ_REF;
    }

    public void setP_INJ_REF(String injRef) {
        this.P_INJ_REF = injRef;
    }

    public String getP_TARGET_CODE() {
        return P_TARGET_CODE;
    }

    public void setP_TARGET_CODE(String targetCode) {
        this.P_TARGET_CODE = targetCode;
    }

    public String getP_SOURCE_CODE() {
        return P_SOURCE_CODE;
    }

    public void setP_SOURCE_CODE(String sourceCode) {
        this.P_SOURCE_CODE = sourceCode;
    }

    public double getP_Q_ORIGINE() {
        return P_Q_ORIGINE;
    }

    public void setP_Q_ORIGINE(double qOrigine) {
        this.P_Q_ORIGINE = qOrigine;
    }

    public double getP_Q_P2_CMIN() {
        return P_Q_P2_CMIN;
    }

    public void setP_Q_P2_CMIN(double qP2Cmin) {
        this.P_Q_P2_CMIN = qP2Cmin;
    }

    public double getP_Q_P2_CMAX() {
        return P_Q_P2_CMAX;
    }

    public void setP_Q_P2_CMAX(double qP2Cmax) {
        this.P_Q_P2_CMAX = qP2Cmax;
    }

    public double getP_Q1_P3() {
        return phase3Q1;
    }

    public void setP_Q1_P3(double q1P3) {
        this.phase3Q1 = q1P3;
    }

    public double getP_Q2_P3() {
        return phase3Q2;
    }

    public void setP_Q2_P3(double q2P3) {
        this.phase3Q2 = q2P3;
    }

    public double getP_Q3_P3() {
        return phase3Q3;
    }

    public void setP_Q3_P3(double q3P3) {
        this.phase3Q3 = q3P3;
    }

    public double getP_Q4_P3() {
        return phase3Q4;
    }

    public void setP_Q4_P3(double q4P3) {
        this.phase3Q4 = q4P3;
    }

    public double getP_Q0_P4() {
        return phase4Q0;
    }

    public void setP_Q0_P4(double q0P4) {
        this.phase4Q0 = q0P4;
    }

    public double getP_Q1_P4() {
        return phase4Q1;
    }

    public void setP_Q1_P4(double q1P4) {
        this.phase4Q1 = q1P4;
    }

    public double getP_Q2_P4() {
        return phase4Q2;
    }

    public void setP_Q2_P4(double q2P4) {
        this.phase4Q2 = q2P4;
    }

    public double getP_Q3_P4() {
        return phase4Q3;
    }

    public void setP_Q3_P4(double q3P4) {
        this.phase4Q3 = q3P4;
    }

    public double getP_Q4_P4() {
        return phase4Q4;
    }

    public void setP_Q4_P4(double q4P4) {
        this.phase4Q4 = q4P4;
    }

    public String getP_TARGET_REF() {
        return P_TARGET_REF;
    }

    public void setP_TARGET_REF(String targetRef) {
        this.P_TARGET_REF = targetRef;
    }

    public ArrayList<TestData> getTargetData() {
        // Lazily replaces a null list, so repeated calls return the same list object until
        // setTargetData swaps it.
        if (this.targetData == null) {
            this.targetData = new ArrayList<TestData>();
        }
        return targetData;
    }

    public void setTargetData(ArrayList<TestData> targetData) {
        this.targetData = targetData;
    }

    public ArrayList<TestData> getSourceData() {
        if (this.sourceData == null) {
            this.sourceData = new ArrayList<TestData>();
        }
        return sourceData;
    }

    public void setSourceData(ArrayList<TestData> sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * Returns null until setTargetCalc is called.
     */
    public TreeMap<Integer, TestDataCalc[]> getTargetCalc() {
        return targetCalc;
    }

    public void setTargetCalc(TreeMap<Integer, TestDataCalc[]> targetCalc) {
        this.targetCalc = targetCalc;
    }

    public TreeMap<Integer, TestDataCalc[]> getSourceCalc() {
        return sourceCalc;
    }

    public void setSourceCalc(TreeMap<Integer, TestDataCalc[]> sourceCalc) {
        this.sourceCalc = sourceCalc;
    }
}

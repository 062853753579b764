package ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import javax.swing.JTable;

public final class NumberUtil {
    public static String[] injectorTypes = {"", "BOSCH", "DELPHI", "", "DENSO"};
    public static int[] frequencies = {};
    public static Object[] spinnerValues = {50};
    public static int findIndex(String[] a, String v) { return -1; }
    public static boolean containsValue(int[] a, int v) { return false; }
    public static double round(double v, int digits) { return v; }
    public static void handleFocusGained(FocusEvent e) { }
    public static String errorText(int[] codes) { return ""; }
    public static Color withAlpha(Color c, float alpha) { return c; }
    public static void configureTable(JTable t) { }
    public static String powerLabel(Injector injector, String value) { return value; }
    public static int adjustedPower(Injector injector, int power) { return power; }
}

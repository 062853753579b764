package ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class NumberUtil {
    /** Index = injector type as stored in tb_injector: 1 BOSCH, 2 DELPHI, 4 DENSO; 0 none. */
    public static String[] injectorTypes = {"", "BOSCH", "DELPHI", "", "DENSO"};
    /** Test frequencies the bench runs; others become 1000. */
    public static int[] frequencies = {600, 1000, 2000};
    /** Conditioning cycles before VE (FrTestSettings). */
    public static Object[] spinnerValues = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};

    public static int findIndex(String[] a, String v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(v)) return i;
        }
        return -1;
    }

    public static boolean containsValue(int[] a, int v) {
        for (int x : a) {
            if (x == v) return true;
        }
        return false;
    }

    public static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    /** Selects the text of the field that got the focus. */
    public static void handleFocusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextComponent) SwingUtilities.invokeLater(((JTextComponent) e.getComponent())::selectAll);
    }

    /** Text of the bench's error codes (buffer2; 0 ends the list). */
    public static String errorText(int[] codes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < codes.length && codes[i] != 0; i++) {
            text.append(text.length() > 0 ? ", " : "").append(switch (codes[i]) {
                case 1 -> "значение вне допустимого диапазона";
                case 2 -> "давление выше предела датчика давления";
                case 3 -> "неизвестная команда";
                default -> "ошибка " + codes[i];
            });
        }
        return text.toString();
    }

    public static Color withAlpha(Color c, float alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(alpha * 255));
    }

    public static void configureTable(JTable t) {
        t.setDefaultRenderer(Double.class, new DecimalCellRenderer());
        t.setDefaultRenderer(Object.class, new StatusCellRenderer());
    }

    /** The model name shown beside a piezo injector's power. */
    public static String powerLabel(Injector injector, String value) {
        return InjectorModel.nameByCode(injector.getOpenTypeID());
    }

    /** The model's nominal power (used at 1600 bar and above when it is higher). */
    public static int adjustedPower(Injector injector, int power) {
        return InjectorModel.voltageByCode(injector.getOpenTypeID());
    }
}

package ui.pump;

public class Pump {
    public static String[] pumpProducer = {"BOSCH", "DENSO"};
    public static String[][] pumpType = {{"CP1", "CP2"}, {"HP0"}};
    public int getProducer() { return 1; }
    public int getType() { return 1; }
    public String getName() { return null; }
    public Long getID() { return null; }
    public int getPower() { return 0; }
    public int getRotation() { return 0; }
}

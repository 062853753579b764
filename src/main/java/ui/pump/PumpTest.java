package ui.pump;

import java.util.ArrayList;
import java.util.List;

public class PumpTest {
    public static List<PumpTest> data = new ArrayList<>();
    public static void reload(boolean all, long pumpId) { }
    public String getName() { return null; }
    public boolean isSelected() { return false; }
    public boolean isWorking() { return false; }
    public void setWorking(boolean b) { }
    public void setResult1(Double v) { }
    public void setResult2(Double v) { }
    public Integer getValveNo() { return null; }
    public void setValveNo(int v) { }
    public Integer getEav() { return null; }
    public void setEav(int v) { }
    public Integer getSpeed() { return null; }
    public Integer getFrequency() { return null; }
    public Integer getAngle1() { return null; }
    public Integer getPressure() { return null; }
    public Integer getDmv1() { return null; }
    public Integer getDmv2() { return null; }
    public Double getAmperage() { return null; }
    public Double getQuantRail() { return null; }
    public Double getQuantPump() { return null; }
}

package ui;

import java.util.ArrayList;
import java.util.List;

public class TestPlan {
    public static List<TestPlan> data = new ArrayList<>();
    public TestPlan(Long injectorId) { }
    public void setNewID(Long id) { }
    public void setItem(int i) { }
    public void save() { }
    public String getName() { return null; }
    public void setName(String s) { }
    public Integer getPressure() { return null; }
    public void setPressure(Integer v) { }
    public Integer getDuration() { return null; }
    public void setDuration(Integer v) { }
    public Integer getFrequency() { return null; }
    public void setFrequency(Integer v) { }
    public Integer getValve() { return null; }
    public void setValve(Integer v) { }
    public Double getFilling() { return null; }
    public void setFilling(Double v) { }
    public Double getVariation() { return null; }
    public void setVariation(Double v) { }
    public boolean isOutlet() { return false; }
    public void setOutlet(boolean b) { }
    public Integer getCyclesIdle() { return null; }
    public Integer getCyclesWork() { return null; }
    public Double getDuty() { return null; }
    public Double getResult1() { return getResult(1); }
    public Double getResult(int ch) { return null; }
    public void setResult(int ch, Double v) { }
    public boolean isSelected() { return false; }
    public boolean isWorking() { return false; }
    public void setWorking(boolean b) { }
}

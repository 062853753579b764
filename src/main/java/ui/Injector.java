package ui;

public class Injector {
    public Long getID() { return null; }
    public void setNewID(Long id) { }
    public void save() { }
    public String getName() { return null; }
    public void setName(String s) { }
    public String getDescription() { return null; }
    public void setDescription(String s) { }
    public Integer getOpenTypeID() { return null; }
    public void setOpenTypeID(Integer i) { }
    public void setOpenType(String s) { }
    public Integer getPower() { return null; }
    public void setPower(Integer p) { }
    public int getPiezo() { return 0; }
    public void setPiezo(int p) { }
    public int getInjectorType() { return 0; }
    public void setInjectorType(int t) { }
    public int getPressureControl() { return 0; }
    public boolean isExt() { return false; }
    public boolean isBlowing() { return false; }
    public boolean isWarming() { return false; }
    public Integer getISAPower(int ch) { return null; }
    public void setISAPower(int ch, Integer v) { }
    public String getSerialNumb1() { return null; }
    public void setC3iCode(int ch, String code) { }
    public void setInjectorC3I(evroZa.InjectorC3I c) { }
}

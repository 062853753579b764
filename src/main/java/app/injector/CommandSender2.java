package app.injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSender2 {
    public static final Logger LOG = LoggerFactory.getLogger(CommandSender2.class);
    public boolean paused, busy4, enabled2, standConnected;
    public int cycleCount, attempts, restCycles, blowing, warming, amperage, cycles, engineSpeed, meterPulse, chartPressureLevel, retryCount, dutyDrv, meterId;
    public int[] buffer2 = new int[8], buffer3 = new int[8], pressureSensor = new int[2], pressureChart = new int[0], controllerState = new int[2];
    public double realPressure, liquidLevel, flow, dutyEav, dutyZme, meterTime, meterVolume;
    public AbstractConnection sender;
    public String portName = "";

    public void setSuspended(boolean b) { }
    public void closeConnection() { }
    public boolean isConnected() { return false; }
    public boolean prepare() { return false; }
    public boolean refresh() { return false; }
    public boolean startCommand(String name) { return false; }
    public boolean awaitResponse(String name) { return false; }
    public long getTimestamp() { return 0; }
    public boolean readFirmwareVersion() { return false; }
    public boolean requestStatus() { return false; }
    public boolean requestRealPressure() { return false; }
    public boolean checkPressure() { return false; }
    public boolean checkDutyDrv() { return false; }
    public boolean checkTankTemperature() { return false; }
    public boolean requestPower() { return false; }
    public boolean requestInjector1Temperature() { return false; }
    public boolean requestInjector2Temperature() { return false; }
    public boolean requestInjector3Temperature() { return false; }
    public boolean requestInjector4Temperature() { return false; }
    public static int computeDelay(double filling) { return 0; }
    public boolean setTestMode(int m) { return false; }
    public boolean requestEngineStart() { return false; }
    public void requestEngineStop() { }
    public boolean sendBaseParams(StringBuilder e, int type, int piezo, int openTypeId, int power, int channelMask, int pressureControl, int x) { return false; }
    public boolean sendVarParams(StringBuilder e, double filling, int pressure, int duration, int idleCode, int mode) { return false; }
    public boolean sendLockValve(boolean b) { return false; }
    public boolean sendVenturiValve(boolean b) { return false; }
    public boolean sendPressure(int p) { return false; }
    public boolean setPressureControlMode(int m) { return false; }
    public boolean setDutyDrv(int d) { return false; }
    public boolean setInjectorPosition(int p) { return false; }
    public boolean setPowerRegister(StringBuilder e, int p) { return false; }
    public boolean setFrequency(int f) { return false; }
    public boolean setFrequency2(int f) { return false; }
    public boolean setWorkCycles(int c) { return false; }
    public boolean setDuration(int d) { return false; }
    public boolean sendShutterPulses(int p) { return false; }
    public boolean validateSettings(StringBuilder e) { return false; }
    public boolean startTest(StringBuilder e) { return false; }
    public void stopTest() { }
    public void stopInjection() { }
    public boolean checkLiquidLevel() { return false; }
    public boolean drainLiquid() { return false; }
    public boolean requestBlowing() { return false; }
    public boolean requestWarming() { return false; }
    public boolean requestEngineRegisters() { return false; }
    public boolean sendEngineRegister(int r) { return false; }
    public void sendSensorSetup(String s, int v) { }
    public void setTemperatureLimits(int heater, int cooler) { }
    public void setFrequencyChanger(int m) { }
    public boolean setDutyEav(int d) { return false; }
    public boolean setDutyZme(int d) { return false; }
    public void sendAmperageEav() { }
    public boolean sendAmperageZme(int a) { return false; }
    public boolean sendFrequencyZme(int f) { return false; }
    public boolean setPumpType(int t) { return false; }
    public boolean enablePump() { return false; }
    public void disablePump() { }
    public boolean setPumpVoltage(int v) { return false; }
    public boolean sendEngineRotation(int r) { return false; }
    public boolean sendEngineSpeed(int s) { return false; }
    public boolean sendDutyCp2(int a, int b) { return false; }
    public void setMeterID(int id) { }
    public void setMeterPulse(int p) { }
    public void setMeterTime(double t) { }
    public void connectMeter(int id) { }
    public void requestMeterPulse() { }
    public void requestMeterTime() { }
    public boolean setAngle1(int a) { return false; }
    public boolean stopBothPlungers() { return false; }
    public boolean startBothPlungers() { return false; }
    public boolean startFirstPlunger() { return false; }
    public boolean startSecondPlunger() { return false; }
    public boolean startPulses() { return false; }
    public void stopControlPulses() { }
    public void requestAngle1Time() { }
    public void requestAngleTime() { }
    public void requestFrequencyZme() { }
    public void requestFrequencyEav() { }
    public void requestAmperageEav() { }
    public void requestAmperageZme() { }
    public double getAverageAmperageZME() { return 0; }
    public double getAmperageZme() { return 0; }
    public int getFrequencyZme() { return 0; }
    public void checkDutyEav() { }
    public void checkDutyZme() { }
    public void checkMeterTemperature() { }
    public void requestEngineSpeed() { }
    public void setPressureChartFrequency(int f) { }
    public void setPressureChartLevel(int l) { }
    public boolean startPressureChart() { return false; }
    public void checkPressureLevel() { }
    public void checkPressureSection(int s) { }
    public void setDutyEAV(double d) { }
    public void setDutyZME(double d) { }
    public void setFrequencyDRV(int f) { }
    public void setFrequencyZME(int f) { }
    public void setFrequencyEAV(int f) { }
    public void setAmperageDRV(double a) { }
    public void setAmperageZME(double a) { }
    public void setAmperageEAV(double a) { }
    public void setSpeedEngine(int s) { }
    public void fireSpeedEngineHP0(int s) { }
}

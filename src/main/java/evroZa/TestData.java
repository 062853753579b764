/*
 * One row of test values: an int pressure and double pulse, delivery, delivery_var and result,
 * each with one getter and one setter. InjectorC3I keeps lists of these as its target and source
 * data. The no-arg constructor zeroes every field so setters or a JSON mapper can fill the object;
 * the five-argument constructor takes its values in field order.
 */
package evroZa;

public class TestData {
    private int pressure;
    private double pulse;
    private double delivery;
    private double delivery_var;
    private double result;

    public TestData(int pressure, double pulse, double delivery, double delivery_var, double result) {
        this.pressure = pressure;
        this.pulse = pulse;
        this.delivery = delivery;
        this.delivery_var = delivery_var;
        this.result = result;
    }

    public TestData() {
        this.pressure = 0;
        this.pulse = 0.0;
        this.delivery = 0.0;
        this.delivery_var = 0.0;
        this.result = 0.0;
    }

    public int getPressure() {
        return pressure;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public double getPulse() {
        return pulse;
    }

    public void setPulse(double pulse) {
        this.pulse = pulse;
    }

    public double getDelivery() {
        return delivery;
    }

    public void setDelivery(double delivery) {
        this.delivery = delivery;
    }

    public double getDelivery_var() {
        return delivery_var;
    }

    public void setDelivery_var(double delivery_var) {
        this.delivery_var = delivery_var;
    }

    public double getResult() {
        return result;
    }

    public void setResult(double result) {
        this.result = result;
    }
}

/*
 * Holds three double values, a pulse, a result and a response time, with a getter and setter for
 * each and no checks on what is stored.
 */
package evroZa;

public class TestDataCalc {
   private double pulse;
   private double result;
   private double responseTime;

   /**
    * All three values start at zero until a setter replaces them.
    */
   public TestDataCalc() {
      this.pulse = 0.0D;
      this.result = 0.0D;
      this.responseTime = 0.0D;
   }

   /**
    * Arguments are stored as given, so negative or NaN values are kept.
    */
   public TestDataCalc(double pulse, double result, double responseTime) {
      this.pulse = pulse;
      this.result = result;
      this.responseTime = responseTime;
   }

   public double getPulse() {
      return this.pulse;
   }

   public void setPulse(double pulse) {
      this.pulse = pulse;
   }

   public double getResult() {
      return this.result;
   }

   public void setResult(double result) {
      this.result = result;
   }

   public double getResponseTime() {
      return this.responseTime;
   }

   public void setResponseTime(double responseTime) {
      this.responseTime = responseTime;
   }
}

/*
 * Mutable holder for one template's text, which starts empty by default.
 */
package jaldeRex;

public class Template {
    String text = "";
    
    public Template() {}
    
    public Template(String text) {
        this.text  = text;
    }
}

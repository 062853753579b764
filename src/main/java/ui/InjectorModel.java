/*
 * Holds a fixed catalogue of injector entries, built once in a static initializer, each with a
 * numeric code, display name, manufacturer and voltage group (12, 24 or 1). Each lookup scans the
 * shared list in insertion order. findModels filters entries by manufacturer and voltage, while
 * voltageByCode and nameByCode map a code back to the first entry that carries it. The list is
 * public, static and observable, so anything added to it elsewhere also changes every lookup
 * result.
 */
package ui;

import java.util.ArrayList;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

public class InjectorModel {
    
    public String manufacturer;
    public final Integer voltage;
    public final String name;
    public final Integer code;
    /**
     * Observable list, so bound components can react to changes in it.
     */
    public static ObservableList<InjectorModel> models;

    static {
        models = ObservableCollections.observableListHelper(new ArrayList<InjectorModel>()).getObservableList();
        // Codes are not unique: 3, 11, 13 and 14 each appear more than once. Lookups by code
        // return the first match in this order, so nameByCode(3) gives "CRIN 3-22" rather than
        // "CRIN 3".
        models.add(new InjectorModel(3, "CRIN 3-22", "BOSCH", 24));
        models.add(new InjectorModel(3, "CRIN 3-20", "BOSCH", 24));
        models.add(new InjectorModel(13, "CRI 2-14", "BOSCH", 12));
        models.add(new InjectorModel(14, "CRI 2-18", "BOSCH", 12));
        models.add(new InjectorModel(11, "CRI 1.3",  "BOSCH", 12));
        models.add(new InjectorModel(11, "CRI 1.4",  "BOSCH", 12));
        models.add(new InjectorModel(11, "CRI 1-16",  "BOSCH", 12));
        models.add(new InjectorModel(1, "CRIN 1", "BOSCH", 24));
        models.add(new InjectorModel(2, "CRIN 2", "BOSCH", 24));
        models.add(new InjectorModel(3, "CRIN 3", "BOSCH", 24));
        models.add(new InjectorModel(10, "CRI 1", "BOSCH", 12));
        models.add(new InjectorModel(11, "CRI 1-14", "BOSCH", 12));
        models.add(new InjectorModel(12, "CRI 2.0", "BOSCH", 12));
        models.add(new InjectorModel(13, "CRI 2.1", "BOSCH", 12));
        models.add(new InjectorModel(14, "CRI 2-16", "BOSCH", 12));
        models.add(new InjectorModel(15, "CRI 2.2", "BOSCH", 12));
        models.add(new InjectorModel(16, "CRI 2.2-M2", "BOSCH", 12));
        models.add(new InjectorModel(17, "CRI 2.18", "BOSCH", 12));
        // Entries with voltage 1 form a separate group that findModels reaches when asked for any
        // voltage above 24.
        models.add(new InjectorModel(30, "CRI 3-16", "BOSCH", 1));
        models.add(new InjectorModel(31, "CRI 3-18", "BOSCH", 1));
        models.add(new InjectorModel(32, "CRI 3-20", "BOSCH", 1));
        models.add(new InjectorModel(40, "автоопределение", "DENSO", 12));
        models.add(new InjectorModel(41, "сопротивление меньше 1 Ома", "DENSO", 12));
        models.add(new InjectorModel(42, "сопротивление от 1 до 1,5 Ома", "DENSO", 12));
        models.add(new InjectorModel(43, "сопротивление от 1,5 до 2,5 Ома", "DENSO", 12));
        models.add(new InjectorModel(44, "сопротивление больше 2,5 Ома", "DENSO", 12));
        models.add(new InjectorModel(45, "автоопределение", "DENSO", 24));
        models.add(new InjectorModel(46, "сопротивление меньше 1 Ома", "DENSO", 24));
        models.add(new InjectorModel(47, "сопротивление от 1 до 1,5 Ома", "DENSO", 24));
        models.add(new InjectorModel(48, "сопротивление от 1,5 до 2,5 Ома", "DENSO", 24));
        models.add(new InjectorModel(49, "сопротивление больше 2,5 Ома", "DENSO", 24));
        models.add(new InjectorModel(70, "автоопределение", "DENSO", 1));
        models.add(new InjectorModel(50, "автоопределение", "DELPHI", 12));
        models.add(new InjectorModel(51, "низкоомные", "DELPHI", 12));
        models.add(new InjectorModel(52, "высокооомные", "DELPHI", 12));
        models.add(new InjectorModel(55, "автоопределение", "DELPHI", 24));
        models.add(new InjectorModel(56, "низкоомные", "DELPHI", 24));
        models.add(new InjectorModel(57, "высокооомные", "DELPHI", 24));
        models.add(new InjectorModel(65, "автоопределение", "DELPHI", 1));
        models.add(new InjectorModel(60, "автоопределение", "SIEMENS", 1));
        models.add(new InjectorModel(61, "тип 1 ; (низкое напряжение)", "SIEMENS", 1));
        models.add(new InjectorModel(62, "тип 2 ; (среднее напряжение)", "SIEMENS", 1));
        models.add(new InjectorModel(63, "тип 3 ; (высокое напряжение)", "SIEMENS", 1));

    }
    
    /**
     * Private, so the static initializer is the only place that creates entries.
     */
    private InjectorModel(Integer code, String name, String manufacturer, Integer voltage) {
        this.manufacturer = manufacturer;
        this.voltage = voltage;
        this.name = name;
        this.code = code;
    }
    
    public static ArrayList<InjectorModel> findModels(String manufacturer, Integer voltage) {
        ArrayList<InjectorModel> res = new ArrayList<InjectorModel>();
        for(InjectorModel model : models) {
            // The match is an exact, case-sensitive String.equals, so a null manufacturer argument
            // matches nothing.
            if(model.manufacturer.equals(manufacturer)) {
                // A requested voltage above 24 is mapped to 1, so findModels("DENSO", 160) returns
                // only the code 70 entry. A null voltage throws NullPointerException when it is
                // unboxed for the comparison.
                if(model.voltage.equals(voltage  > 24 ? 1 : voltage)) {
                    res.add(model);                    
                }
            }
        }
        return res;
    }

    public static Integer voltageByCode(Integer code){
        // The result stays 0 when the code is null, not positive, or absent from the list.
        Integer voltage = 0;
        if(code != null && code > 0) {
          for(InjectorModel model : models) {
            if(model.code.equals(code)) {
                voltage = model.voltage;
                break;
            }
          }
        }        
        // Results of 1 or less are replaced, so the method never returns a value below 24. Codes
        // 60 to 63 become 160, and every other code becomes 125. For example, code 61 (voltage 1)
        // gives 160, code 70 (voltage 1) gives 125, an unknown code 99 gives 0 and then 125, and
        // code 3 keeps 24.
        if(voltage <= 1 && code != null && 60 <= code && code <= 62) voltage = 160;
        if(voltage <= 1 && code != null && code == 63) voltage = 160;        
        if(voltage <=1 ) voltage = 125;        
        return voltage;
    }
    
    public static String nameByCode(Integer code){
        // This placeholder is returned for null, non-positive or unknown codes.
        String name = "- - -";
        if(code != null && code > 0) {
          for(InjectorModel model : models) {
            if(model.code.equals(code)) {
                name = model.name;
                break;
            }
          }
        }
        return name;
    }

}

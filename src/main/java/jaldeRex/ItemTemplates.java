/*
 * Defines the function reference and slot types. FunctionRef wraps a code string that FrdC2I
 * uppercases and uses as a database key prefix. Each SlotGroup is an ArrayList that fills itself
 * with four Slots built with color 0. A static initializer runs once when the class loads and
 * builds a list of six sizes, a code-to-slot-group TreeMap and a list of FunctionRefs.
 */
package jaldeRex;

import java.util.ArrayList;
import java.util.TreeMap;

public final class ItemTemplates {
    
    static {
        int[] sizes = new int[] {
            230,
            400,
            800,
            1200,
            1400,
            1600
        };
        
        // TreeMap sorts keys as strings, so iteration runs f01, f02, f03, f07, f09, f14, f15, f17.
        // Each code gets a fresh SlotGroup instance of its own, and codes f04, f05 and f08 have no
        // entry.
        new TreeMap<String, ArrayList<Slot>>() {
            {
                put("f01", new SlotGroup01());
                put("f02", new SlotGroup02());
                put("f03", new SlotGroup03());
                put("f07", new SlotGroup07());
                put("f09", new SlotGroup09());
                put("f14", new SlotGroup14());
                put("f15", new SlotGroup15());
                put("f17", new SlotGroup17());
            }
        };
        
        // Codes repeat in this list (f01 six times, f07 eight times), and f08 appears once after
        // the f07 entries and twice more at the end, so only its position tells entries apart. f04
        // and f05 appear here though the map above has no group for them.
        new ArrayList<ItemTemplates.FunctionRef>() {
            
            {
                add( new FunctionRef("f01") );
                add( new FunctionRef("f01") );
                add( new FunctionRef("f01") );
                add( new FunctionRef("f01") );
                add( new FunctionRef("f01") );
                add( new FunctionRef("f01") );
                add( new FunctionRef("f02") );
                add( new FunctionRef("f02") );
                add( new FunctionRef("f03") );
                add( new FunctionRef("f03") );
                add( new FunctionRef("f04") );
                add( new FunctionRef("f04") );
                add( new FunctionRef("f04") );
                add( new FunctionRef("f04") );
                add( new FunctionRef("f04") );
                add( new FunctionRef("f05") );
                add( new FunctionRef("f05") );
                add( new FunctionRef("f05") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f07") );
                add( new FunctionRef("f08") );
                add( new FunctionRef("f09") );
                add( new FunctionRef("f09") );
                add( new FunctionRef("f14") );
                add( new FunctionRef("f14") );
                add( new FunctionRef("f14") );
                add( new FunctionRef("f14") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f15") );
                add( new FunctionRef("f17") );
                add( new FunctionRef("f17") );
                add( new FunctionRef("f17") );
                add( new FunctionRef("f08") );
                add( new FunctionRef("f08") );
            }
        };
    }
    
    /**
     * Holds a code that is fixed at construction; FrdC2I reads it directly and calls toUpperCase
     * on it, so a null code there fails with NullPointerException.
     */
    public final static class FunctionRef {
        
        final String code;
        
        public FunctionRef(String code)
        { this.code = code; }
    }
    
    /**
     * Neither constructor stores anything, so every Slot carries the same empty state whatever
     * color is passed.
     */
    public static final class Slot {
        
        public Slot() {
        }
        
        public Slot(byte color) {
        }
        
    }

    /**
     * Its instance initializer runs on every construction, so each new SlotGroup01 starts with
     * size 4 and its own Slot objects.
     */
    static final class SlotGroup01 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup02 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup03 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup07 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup09 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup14 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup15 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }

    /**
     * Same four-slot content as SlotGroup01.
     */
    static final class SlotGroup17 extends ArrayList<Slot> {

        {
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
            add( new Slot((byte) 0));
        }
    }
}

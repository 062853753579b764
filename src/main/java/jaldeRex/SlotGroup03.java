package jaldeRex;

import java.util.ArrayList;

import jaldeRex.ItemTemplates.Slot;

final class SlotGroup03 extends ArrayList<Slot> {
    
    {
        add( new Slot((byte) 0));
        add( new Slot((byte) 0));
        add( new Slot((byte) 0));
        add( new Slot((byte) 0));
    }
}

/*
 * Checks NumberUtil look-ups and rounding. findIndex gives a type's position, 0 for the empty name
 * and -1 when absent; containsValue tests membership in frequencies; round keeps the given decimal
 * places.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilTest {
    @Test
    public void injectorTypeIndexFrequenciesAndRounding() {
        assertEquals(1, NumberUtil.findIndex(NumberUtil.injectorTypes, "BOSCH"));
        assertEquals(4, NumberUtil.findIndex(NumberUtil.injectorTypes, "DENSO"));
        assertEquals(0, NumberUtil.findIndex(NumberUtil.injectorTypes, ""));
        assertEquals(-1, NumberUtil.findIndex(NumberUtil.injectorTypes, "SIEMENS"));
        assertTrue(NumberUtil.containsValue(NumberUtil.frequencies, 1000));
        assertFalse(NumberUtil.containsValue(NumberUtil.frequencies, 750));
        assertEquals(6.0, NumberUtil.round(30.0 / 100 * 20, 1), 0);
        // Two places turn -1.2549 into -1.25, and the zero delta demands exact values.
        assertEquals(-1.25, NumberUtil.round(-1.2549, 2), 0);
    }
}

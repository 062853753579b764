/*
 * Focus listener that passes each focus-gained event to NumberUtil.handleFocusGained; FrdC3I
 * attaches it to its code field.
 */
package evroZa;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import ui.NumberUtil;

final class FocusGainListener extends FocusAdapter {
    @Override
    public final void focusGained(FocusEvent focusEvent) {
        NumberUtil.handleFocusGained(focusEvent);
    }
}

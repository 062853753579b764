package app.ui.manual;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import ui.NumberUtil;

final class FrMainManualClosure5
extends FocusAdapter {
    @Override
    public final void focusGained(FocusEvent focusEvent) {
        NumberUtil.handleFocusGained(focusEvent);
    }
}

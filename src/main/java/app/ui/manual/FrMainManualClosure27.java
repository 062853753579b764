package app.ui.manual;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrMainManualClosure27
implements ActionListener {
    final FrMainManual frame;

    FrMainManualClosure27(FrMainManual frMainManual) {
        this.frame = frMainManual;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        if (!this.frame.active) {
            return;
        }
        this.frame.executor.execute(new Runnable(){
            private FrMainManualClosure27 owner;
            {
                this.owner = FrMainManualClosure27.this;
            }

            @Override
            public final void run() {
                this.owner.frame.busy = true;
                this.owner.frame.refresh();
                this.owner.frame.busy = false;
            }
        });
    }
}

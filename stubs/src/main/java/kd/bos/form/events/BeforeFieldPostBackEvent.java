/* Stand-in for the host platform's event before a user's edit reaches the model; it may be refused. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object control) {
        super(control);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

/* Stand-in for the host platform's event before a form opens; its source is the show parameter. */
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object parameter) {
        super(parameter);
    }
}

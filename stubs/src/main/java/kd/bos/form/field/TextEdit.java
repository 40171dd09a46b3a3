/* Stand-in for the host platform's text editor; its button click reaches the listening plug-in's click. */
package kd.bos.form.field;

import kd.bos.host.HostView;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(Object listener) {
        ((HostView) getView()).listenClick(getKey());
    }
}

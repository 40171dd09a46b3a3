/* Stand-in for the host platform's control: a keyed part of a view; the source of its events. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Binds the control to its view; the host calls it once when the control is first asked for. */
    public void bind(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }
}

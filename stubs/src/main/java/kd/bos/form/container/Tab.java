/* Stand-in for the host platform's tab container: one active tab page. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabPageKey) {
        this.activeTab = tabPageKey;
    }

    public String getActiveTab() {
        return activeTab;
    }
}

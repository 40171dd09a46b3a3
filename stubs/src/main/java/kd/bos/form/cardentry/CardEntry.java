/* Stand-in for the host platform's card entry: entry rows as cards whose children can be hidden. */
package kd.bos.form.cardentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.control.Control;

public class CardEntry extends Control {
    private final Set<String> hidden = new HashSet<>();

    public void setChildVisible(boolean visible, int row, String... childKeys) {
        for (String key : childKeys) {
            if (visible) {
                hidden.remove(row + ":" + key);
            } else {
                hidden.add(row + ":" + key);
            }
        }
    }

    public boolean isChildVisible(int row, String childKey) {
        return !hidden.contains(row + ":" + childKey);
    }
}

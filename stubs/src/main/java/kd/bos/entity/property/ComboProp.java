/*
 * Stand-in for the host platform's combo (single or multiple choice) field property: the items it
 * offers; the rest of its behaviour lives in FieldProp.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class ComboProp extends FieldProp {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super("combo");
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}

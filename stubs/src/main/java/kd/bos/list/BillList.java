/* Stand-in for the host platform's list control: the listed entity, its focused and checked rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * Focused and checked rows hold only what was last set here, not the page's state.
 */
public class BillList extends Control {
    private Object focusRowPkId;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public String getBillFormId() {
        return getView().getFormShowParameter().getFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}

/* Stand-in for the maker's shared library's list plug-in base: the selected row's id. */
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
    /** The first checked row's id, or null when no row is checked. */
    protected Long getSelectedId() {
        ListSelectedRowCollection rows = this.<BillList>getControl("billlistap").getSelectedRows();
        return rows.isEmpty() ? null : Long.valueOf(rows.get(0).getPrimaryKeyValue().toString());
    }
}

/* Drives the bill balance dimension list (BillDimBalanceListPlugin) on the stand-in host. */
package kd.tmc.fcs.formplugin.billbalance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;

/**
 * Runs the balance operations from the fcs_billdimbalance list, where they need a selected row. It
 * reuses the edit test's saved record and helpers.
 */
class BillDimBalanceListTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void actOnTheSelectedRow() {
        long id = BillDimBalanceEditTest.saved();
        HostView list = Host.openList("fcs_billdimbalance", null);
        Host.operate(list, "updatebalance");
        Host.operate(list, "querybalance");
        assertTrue(Host.children(list).isEmpty()); // no row selected
        // A second record is saved after the list opened, so the list still shows one row until an
        // operation refreshes it.
        BillDimBalanceEditTest.saved();
        Host.selectListRows(list, id);
        assertEquals(1, Host.listRows(list).size());
        Map<String, String> back = Map.of("beginDate", "2024-01-01", "endDate", "2024-12-31", "billIds", "7");
        // Uses the same operation mapping as the edit form; the selected row's id is the only pk
        // executed.
        for (String[] op : new String[][] { { "deletebalance", "deletebillbalance" }, { "updatebalance", "rebuildbalance" } }) {
            Host.operate(list, op[0]);
            HostView dialog = Host.lastChild(list);
            assertEquals("fcs_rebuildbillbalance", dialog.getFormShowParameter().getFormId());
            assertEquals(Map.of("billentity", "demo_paybill", "billfilter_tag", BillDimBalanceEditTest.CNY, "operate", op[1]),
                    BillDimBalanceEditTest.param(dialog));
            Host.closeChild(dialog, back);
            assertEquals(List.of(op[1], List.of(id), back), BillDimBalanceEditTest.lastRun());
        }
        assertEquals(2, Host.listRows(list).size()); // refreshed after the rebuild
        // After the loop, querybalance with the row still selected opens the fcs_billbalance form.
        Host.operate(list, "querybalance");
        assertEquals("fcs_billbalance", Host.lastChild(list).getFormShowParameter().getFormId());
    }
}

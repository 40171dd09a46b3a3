/* Drives the rebuild dialog (RebuildBillBalancePlugin) on the stand-in host, over demo payment bills. */
package kd.tmc.fcs.formplugin.billbalance;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

/**
 * Three demo payment bills are saved before each test: P1 and P2 with currency 1, and P3 with
 * currency 2. p1 and p2 keep their ids for picking.
 */
class RebuildBillBalanceTest {
    long p1;
    long p2;

    @BeforeEach
    void reset() {
        Host.reset();
        p1 = bill("P1", 1L);
        p2 = bill("P2", 1L);
        bill("P3", 2L);
    }

    /**
     * Saves through Store and returns the primary key that the first saved object carries.
     */
    static long bill(String billno, long currency) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("demo_paybill"));
        bill.set("billno", billno);
        bill.set("currency", currency);
        return (Long) Store.save(bill)[0].getPkValue();
    }

    /**
     * Opens the dialog with the same three parameters that the edit and list forms pass.
     */
    static HostView dialog(String operate) {
        return Host.openForm("fcs_rebuildbillbalance",
                Map.of("billentity", "demo_paybill", "billfilter_tag", BillDimBalanceEditTest.CNY, "operate", operate));
    }

    static List<String> listed(HostView p) {
        return Host.listRows(p).stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void pickBillsAndReturnThem() {
        HostView v = dialog("rebuildbalance");
        Host.click(v, "selbill");
        HostView picker = Host.lastChild(v);
        // The picker is a lookup list. For rebuildbalance it applies billfilter_tag, so P3 is left
        // out.
        assertTrue(((ListShowParameter) picker.getFormShowParameter()).isLookUp());
        assertEquals(List.of("P1", "P2"), listed(picker)); // CNY only
        // Picked bills are shown by bill number joined by commas, while the return carries their
        // ids.
        Host.pick(picker, p1, p2);
        assertEquals("P1,P2", Host.shown(v, "selbill"));
        Host.setValue(v, "beginDate", "2024-01-01");
        Host.setValue(v, "endDate", "2024-06-30");
        Host.operate(v, "ok");
        assertTrue(Host.isClosed(v));
        // ok closes the dialog and returns the ids joined by commas, with both dates as text.
        assertEquals(Map.of("billIds", p1 + "," + p2, "beginDate", "2024-01-01", "endDate", "2024-06-30"), Host.returnData(v));
    }

    @Test
    void deleteListsAllAndCancelKeepsPick() {
        HostView v = dialog("deletebillbalance");
        Host.click(v, "selbill");
        // For deletebillbalance the picker lists every bill, without the CNY filter.
        assertEquals(List.of("P1", "P2", "P3"), listed(Host.lastChild(v)));
        Host.pick(Host.lastChild(v), p2);
        Host.click(v, "selbill");
        // Closing the picker with null keeps the earlier pick, P2.
        Host.closeChild(Host.lastChild(v), null);
        assertEquals("P2", Host.shown(v, "selbill"));
        // Typing into the field replaces the pick, and the typed text is returned as billIds just
        // as typed.
        Host.setValue(v, "selbill", "P3");
        Host.operate(v, "ok");
        assertEquals("P3", ((Map<?, ?>) Host.returnData(v)).get("billIds"));
    }

    @Test
    void noPickNoDatesReturnsTextAndToday() {
        // The typed text P9 is returned as billIds as it stands. With no dates entered, beginDate
        // is absent from the return, and endDate defaults to today in yyyy-MM-dd.
        HostView v = dialog("rebuildbalance");
        Host.setValue(v, "selbill", "P9");
        Host.operate(v, "ok");
        assertEquals(Map.of("billIds", "P9", "endDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
                Host.returnData(v));
    }
}

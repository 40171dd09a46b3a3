/* Drives the bill balance dimension edit form (BillDimBalanceEditPlugin) on the stand-in host. */
package kd.tmc.fcs.formplugin.billbalance;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.OperationService;

/**
 * Each test opens the fcs_billdimbalance form through Host and checks how combos, pickers, filters
 * and balance operations react to the model. Host.reset in the BeforeEach keeps forms, stored
 * records and the executed-operation log from leaking between tests.
 */
class BillDimBalanceEditTest {
    /**
     * A serialized FilterCondition with one row, currency.number = CNY. It serves as the header
     * grid value, as a filter returned by a picker, and as the billfilter_tag that rebuild dialogs
     * expect back, so its exact text is compared verbatim.
     */
    static final String CNY = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"currency.number\",\"value\":\"CNY\"}]}";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Sets billentity straight away, because the combos, the filter grid entity and the picker
     * parameters asserted later all follow that bill entity.
     */
    static HostView config() {
        HostView v = Host.openForm("fcs_billdimbalance", null);
        Host.setValue(v, "billentity", "demo_paybill");
        return v;
    }

    /**
     * Fills the fields that save needs, puts CNY on the header grid and saves. The returned
     * primary key lets this test and the list test reopen or select the record. If the save fails,
     * the test fails here.
     */
    static long saved() {
        HostView v = config();
        Host.setValue(v, "number", "D1");
        Host.setValue(v, "billbalentity", "fcs_billbalance");
        // The value goes onto the grid control, not onto billfilter_tag; filtersRoundTrip checks
        // that saving copies it into billfilter_tag.
        v.<FilterGrid>getControl("filtergrid").SetValue(SerializationUtils.fromJsonString(CNY, FilterCondition.class));
        assertTrue(Host.operate(v, "save").isSuccess());
        return (Long) v.getModel().getValue("id");
    }

    /**
     * Keeps only the combo values and drops the captions, so assertions compare keys.
     */
    static List<String> items(HostView v, String key) {
        return Host.comboItems(v, key).stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    static Map<String, Object> param(HostView child) {
        return child.getFormShowParameter().getCustomParams();
    }

    /**
     * Takes the last entry of the executed log and packs its op key, pks and variables into one
     * list, so a single assertEquals checks all three.
     */
    static List<Object> lastRun() {
        OperationService.Executed run = OperationService.executed().get(OperationService.executed().size() - 1);
        return List.of(run.opKey(), run.pks(), run.variables());
    }

    @Test
    void pickEntityThenARowProperty() {
        HostView v = config();
        assertEquals("demo_paybill", v.<FilterGrid>getControl("filtergrid").getEntityNumber());
        // With demo_paybill set, the org combo offers org alone.
        assertEquals(List.of("org"), items(v, "orgprop"));
        int row = Host.newRow(v, "amountentry");
        Host.setValue(v, "ae_billentity", "demo_recbill", row);
        Host.selectRows(v, "amountentry", row);
        // With the row selected, the button opens a property picker on the row's own entity
        // demo_recbill, not the header's demo_paybill, limited to AMOUNT types.
        Host.click(v, "ae_amountprop");
        HostView picker = Host.lastChild(v);
        assertEquals("fbp_selectentityprop demo_recbill AMOUNT", picker.getFormShowParameter().getFormId() + " "
                + param(picker).get("entitynumber") + " " + param(picker).get("proptypes"));
        // The picker returns a JSON array, and its element lands in ae_amountprop of the selected
        // row.
        Host.closeChild(picker, "[\"amount\"]");
        assertEquals("amount", v.getModel().getValue("ae_amountprop", row));
    }

    @Test
    void combosFollowEntityAndDimensions() {
        HostView v = config();
        assertEquals(List.of("id"), items(v, "billidprop"));
        assertEquals(List.of("currency"), items(v, "currencyprop"));
        assertEquals(List.of("bizdate"), items(v, "startdateprop"));
        assertEquals(items(v, "startdateprop"), items(v, "enddateprop"));
        // Nine dimension choices are offered. Before any dimension is chosen, be_balprop carries
        // eleven bal_ entries.
        assertEquals(9, items(v, "dimenprops").size());
        assertEquals(11, items(v, "be_balprop").stream().filter(s -> s.startsWith("bal_")).count());
        // The multi-select value is wrapped in commas. Choosing org and currency appends both,
        // with their captions, to be_balprop after the eleven bal_ entries, at indices 11 and 12.
        Host.setValue(v, "dimenprops", ",org,currency,");
        assertEquals("[org=付款组织, currency=币别]", Host.comboItems(v, "be_balprop").subList(11, 13).toString());
        Host.setValue(v, "billbalentity", "fcs_billbalance");
        Host.setValue(v, "billfilter_tag", CNY);
        List<String> entries = List.of("initamountentry", "amountentry", "freezeentry");
        entries.forEach(e -> Host.newRow(v, e));
        // Switching billentity clears the balance entity, the stored filter and every row of the
        // three entries that were filled for the previous entity.
        Host.setValue(v, "billentity", "demo_recbill");
        assertNull(v.getModel().getValue("billbalentity"));
        assertNull(v.getModel().getValue("billfilter_tag"));
        entries.forEach(e -> assertTrue(v.getModel().getDataEntity().getDynamicObjectCollection(e).isEmpty()));
    }

    @Test
    void buttonsOpenTypedPickers() {
        // The header billentity is left unset here, so no picker opens even though the row has an
        // entity and is selected.
        HostView empty = Host.openForm("fcs_billdimbalance", null);
        Host.setValue(empty, "ie_billentity", "demo_paybill", Host.newRow(empty, "initamountentry"));
        Host.selectRows(empty, "initamountentry", 0);
        Host.click(empty, "ie_srcbillprop");
        assertTrue(Host.children(empty).isEmpty());

        HostView v = config();
        Host.click(v, "fe_freezetypeprop"); // no row selected
        Host.selectRows(v, "amountentry", Host.newRow(v, "amountentry"));
        Host.click(v, "ae_amountprop"); // the row has no entity
        Host.click(v, "ae_filterset");
        Host.operate(v, "querybalance"); // not saved
        // None of the four preceding actions opened a child form.
        assertTrue(Host.children(v).isEmpty());
        Host.setValue(v, "fe_billentity", "demo_recbill", Host.newRow(v, "freezeentry"));
        Host.selectRows(v, "freezeentry", 0);
        // With a freeze row for demo_recbill, these three clicks open the first three pickers in
        // the expected list. Freeze type is ENUM on the row entity, source bill is LONG,BASEDATA
        // on the row entity, and destination bill is LONG,BASEDATA on the header entity
        // demo_paybill.
        Host.click(v, "fe_freezetypeprop");
        Host.click(v, "fe_srcbillprop");
        Host.click(v, "fe_destbillprop");
        Host.setValue(v, "billbalentity", "fcs_billbalance");
        Host.setValue(v, "be_balprop", "bal_org", Host.newRow(v, "billbalentry"));
        Host.selectRows(v, "billbalentry", 0);
        // The balance field bal_org opens a picker on fcs_billbalance limited to ORG. After
        // switching to the dimension org, the next picker gets an empty proptypes, hence the
        // trailing space in the expected text.
        Host.click(v, "be_balselprop");
        Host.setValue(v, "be_balprop", "org", 0);
        Host.click(v, "be_balselprop");
        assertEquals("[demo_recbill ENUM, demo_recbill LONG,BASEDATA, demo_paybill LONG,BASEDATA, "
                + "fcs_billbalance ORG, fcs_billbalance ]", Host.children(v).stream()
                        .map(c -> param(c).get("entitynumber") + " " + param(c).get("proptypes")).collect(Collectors.toList()).toString());
        // Closing the last picker writes the chosen org into be_balselprop of row 0.
        Host.closeChild(Host.lastChild(v), "[\"org\"]");
        assertEquals("org", v.getModel().getValue("be_balselprop", 0));
    }

    @Test
    void filtersRoundTrip() {
        HostView v = config();
        Host.setValue(v, "ae_billentity", "demo_paybill", Host.newRow(v, "amountentry"));
        Host.selectRows(v, "amountentry", 0);
        // The filter button opens a filter form. Its returned JSON is stored in ae_filter_tag, and
        // a readable text with the value quoted goes into ae_filterset.
        Host.click(v, "ae_filterset");
        Host.closeChild(Host.lastChild(v), CNY);
        assertEquals(CNY, v.getModel().getValue("ae_filter_tag", 0));
        assertEquals("currency.number = 'CNY'", v.getModel().getValue("ae_filterset", 0));
        // Clicking again reopens fbp_billfilter with the stored JSON as its filter param, so the
        // earlier condition can be edited.
        Host.click(v, "ae_filterset");
        assertEquals("fbp_billfilter " + CNY, Host.lastChild(v).getFormShowParameter().getFormId() + " "
                + param(Host.lastChild(v)).get("filter"));
        // the header grid is saved in billfilter_tag and loaded back
        HostView again = Host.openBill("fcs_billdimbalance", saved());
        assertEquals(CNY, again.getModel().getValue("billfilter_tag"));
        // Reopening rebuilds the header grid from billfilter_tag; the loaded row holds the value
        // CNY without quotes.
        SimpleFilterRow row = again.<FilterGrid>getControl("filtergrid").getFilterGridState().getFilterCondition().getFilterRow().get(0);
        assertEquals("currency.number = CNY", row.getFieldName() + " " + row.getCompareType() + " " + row.getValue());
    }

    @Test
    void queryRebuildAndDeleteBalances() {
        long id = saved();
        HostView v = Host.openBill("fcs_billdimbalance", id);
        // querybalance on a saved record opens the fcs_billbalance form.
        Host.operate(v, "querybalance");
        assertEquals("fcs_billbalance", Host.lastChild(v).getFormShowParameter().getFormId());
        // Each pair maps a button operation to the operate parameter that the dialog receives and
        // that is executed: updatebalance runs rebuildbalance, and deletebalance runs
        // deletebillbalance.
        for (String[] op : new String[][] { { "updatebalance", "rebuildbalance" }, { "deletebalance", "deletebillbalance" } }) {
            Host.operate(v, op[0]);
            HostView dialog = Host.lastChild(v);
            assertEquals("fcs_rebuildbillbalance", dialog.getFormShowParameter().getFormId());
            assertEquals(ShowType.Modal, dialog.getFormShowParameter().getOpenStyle().getShowType());
            // The dialog gets the header's bill entity, its saved filter and the operation name,
            // and nothing else.
            assertEquals(Map.of("billentity", "demo_paybill", "billfilter_tag", CNY, "operate", op[1]), param(dialog));
            Map<String, String> back = Map.of("beginDate", "2024-01-01", "endDate", "2024-12-31", "billIds", "7,8");
            // The map the dialog returns becomes the variables of the executed operation, which
            // runs only on this record's id.
            Host.closeChild(dialog, back);
            assertEquals(List.of(op[1], List.of(id), back), lastRun());
        }
    }
}

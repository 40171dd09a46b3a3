/* Tests of the repeat-check and amount-control rule form (RepeatCheckCtrlEdit) on the stand-in host. */
package kd.tmc.fcs.formplugin.repeat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Drives the fcs_repeatcheck form. Most tests first link a stored payment access object made by
 * access(), because the bills, number and operation combos are taken from it.
 */
class RepeatCheckCtrlEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void ruleIsSavedWithMergedOperationsAndFilterAndReopens() {
        HostView view = Host.openForm("fcs_repeatcheck", null);
        // access(false) has source demo_paybill and target demo_recbill.
        Host.setValue(view, "payaccess", access(false));
        Host.setValue(view, "isrepeat", true);
        Host.setValue(view, "repeatmessage", "重复付款");
        Host.setValue(view, "isbyrecord", true);
        Host.setValue(view, "isctrlamt", true);
        // Multi-select values are wrapped in commas.
        Host.setValue(view, "ctrlamtop", ",submit,audit,");
        FilterGrid grid = view.getControl("filtergrid");
        // The filter row goes straight into the grid state, and save must copy it into filter_tag
        // for the reopen checks below.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("payee", "=", "ACME"));
        assertTrue(Host.operate(view, "save").isSuccess(), String.valueOf(Host.notifications(view)));

        DynamicObject saved = Store.all("fcs_repeatcheck").get(0);
        // Turning on isrepeat defaults repeatop to save and submit, as the third test shows.
        // Merging that with submit and audit yields three distinct operations, and the set
        // comparison ignores their order.
        assertEquals(Set.of("save", "submit", "audit"), Set.of(saved.getString("opreat").replaceFirst(",", "").split(",")));
        // The pattern requires the leading comma and exactly three comma-terminated names, so
        // submit is not stored twice.
        assertTrue(saved.getString("opreat").matches(",(\\w+,){3}"));
        HostView reopened = Host.openBill("fcs_repeatcheck", saved.getPkValue());
        FilterCondition loaded = reopened.<FilterGrid>getControl("filtergrid").getFilterGridState().getFilterCondition();
        // The reopened grid takes the target bill demo_recbill as its entity and loads the saved
        // row back.
        assertEquals("demo_recbill", reopened.<FilterGrid>getControl("filtergrid").getEntityNumber());
        SimpleFilterRow row = loaded.getFilterRow().get(0);
        assertEquals("payee=ACME", row.getFieldName() + row.getCompareType() + row.getValue());

        // After ctrlentity is switched to demo_paybill and isrepeat is turned off, the next save
        // stores a null opreat and a filter_tag without the payee row.
        Host.setValue(reopened, "ctrlentity", "demo_paybill");
        Host.setValue(reopened, "isrepeat", false);
        assertTrue(Host.operate(reopened, "save").isSuccess(), String.valueOf(Host.notifications(reopened)));
        saved = Store.load("fcs_repeatcheck", saved.getPkValue());
        assertNull(saved.get("opreat"));
        assertFalse(saved.getString("filter_tag").contains("payee"));
    }

    @Test
    void payAccessCopiesItsBillsAndNumberAndClearingClearsThem() {
        HostView view = Host.openForm("fcs_repeatcheck", null);
        Host.setValue(view, "payaccess", access(false));
        // The control and source entities are base data objects, read here by number.
        assertEquals("demo_recbill", ((DynamicObject) view.getModel().getValue("ctrlentity")).getString("number"));
        assertEquals("demo_paybill", ((DynamicObject) view.getModel().getValue("srcentity")).getString("number"));
        assertEquals("PA-1", view.getModel().getValue("number"));
        // Both operation combos list save, submit and audit in that order.
        List<String> ops = Host.comboItems(view, "repeatop").stream().map(ComboItem::getValue).toList();
        assertEquals(List.of("save", "submit", "audit"), ops);
        assertEquals(ops, Host.comboItems(view, "ctrlamtop").stream().map(ComboItem::getValue).toList());
        assertEquals("demo_recbill", view.<FilterGrid>getControl("filtergrid").getEntityNumber());

        Host.setValue(view, "repeatop", ",save,");
        // A custom access object clears the source entity and copies its sign, while the grid
        // keeps the target bill.
        Host.setValue(view, "payaccess", access(true));
        assertNull(view.getModel().getValue("srcentity"));
        assertEquals("SIGN", view.getModel().getValue("customsign"));
        assertEquals("demo_recbill", view.<FilterGrid>getControl("filtergrid").getEntityNumber());

        // Clearing payaccess clears every copied field, the chosen repeat operations and the grid
        // entity.
        Host.setValue(view, "payaccess", null);
        for (String key : List.of("ctrlentity", "srcentity", "customsign", "number", "repeatop")) {
            assertNull(view.getModel().getValue(key), key);
        }
        assertNull(view.<FilterGrid>getControl("filtergrid").getEntityNumber());
    }

    @Test
    void repeatAndAmountFlagsSetRequiredFieldsAndTabs() {
        HostView view = Host.openForm("fcs_repeatcheck", null);
        Host.setValue(view, "isrepeat", true);
        Host.setValue(view, "isctrlamt", true);
        // Without an access object, each flag posts the same tip and is reset to false, so nothing
        // becomes required.
        assertEquals(List.of("tip:请先选择资金支付准入对象。", "tip:请先选择资金支付准入对象。"), Host.notifications(view));
        assertFalse((Boolean) view.getModel().getValue("isrepeat") || (Boolean) view.getModel().getValue("isctrlamt"));
        assertFalse(Host.mustInput(view, "repeatop") || Host.mustInput(view, "srcbillidfield"));

        Host.setValue(view, "payaccess", access(false));
        Host.setValue(view, "isrepeat", true);
        // With an access object, turning on repeat defaults repeatop to save and submit, switches
        // to the repeat tab, and makes the operations, the message and the source id field
        // required.
        assertEquals(",save,submit,", Host.shown(view, "repeatop"));
        assertEquals("tabrepeat", Host.activeTab(view, "tabap"));
        assertTrue(Host.mustInput(view, "repeatop") && Host.mustInput(view, "repeatmessage") && Host.mustInput(view, "srcbillidfield"));
        Host.setValue(view, "srcbillidfield", "sourcebillid");
        // Checking by record drops the required mark on the source id field and clears its value.
        Host.setValue(view, "isbyrecord", true);
        assertFalse(Host.mustInput(view, "srcbillidfield"));
        assertNull(view.getModel().getValue("srcbillidfield"));
        Host.setValue(view, "isctrlamt", true);
        // Turning on amount control switches to that tab.
        assertEquals("tabctrlamt", Host.activeTab(view, "tabap"));
    }

    @Test
    void presetRuleOpensWithGroupsDisabled() {
        // A preset rule saved directly opens with every listed group disabled, yet the repeat
        // combo still gets its three operations.
        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_repeatcheck"));
        rule.set("ispreset", true);
        rule.set("ctrlentity", "demo_paybill");
        Store.save(rule);
        HostView view = Host.openBill("fcs_repeatcheck", rule.getPkValue());
        for (String group : List.of("baseinfo", "repeatrule", "repeatfitter", "ctrlamtconfig", "ctrlamtrule", "subentryrule")) {
            assertFalse(Host.enabled(view, group), group);
        }
        assertEquals(3, Host.comboItems(view, "repeatop").size());
    }

    /** A stored payment access object with target demo_recbill, source demo_paybill or a custom sign. */
    private static Object access(boolean custom) {
        DynamicObject access = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_payaccess"));
        access.set("number", "PA-1");
        access.set("destentity", "demo_recbill");
        access.set("iscustomentity", custom);
        // A custom object gets customsign instead of srcentity, never both.
        access.set(custom ? "customsign" : "srcentity", custom ? "SIGN" : "demo_paybill");
        Store.save(access);
        return access.getPkValue();
    }
}

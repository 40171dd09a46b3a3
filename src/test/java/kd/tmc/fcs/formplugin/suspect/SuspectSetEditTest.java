/* Tests of the suspect-trade setting form (SuspectSetEdit) as the stand-in host runs it. */
package kd.tmc.fcs.formplugin.suspect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.HostModel;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Drives the suspect-setting form through Host as a user would. Choosing a destination bill fills
 * the operation combos. Multi-select values are held as ",a,b," and copied into name fields as
 * captions joined by commas. Buttons open child dialogs, and the text returned on close is turned
 * into a readable description capped at fifty characters. Changing the control type or either bill
 * clears the values that depend on it. Loading or copying a saved setting keeps only the landing
 * operations its bill still offers. Host.reset() gives each test an empty store, so
 * Store.all(...).get(0) is the setting just saved.
 */
class SuspectSetEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void userFillsPicksAndSavesASetting() {
        HostView v = Host.openForm("fcs_suspectset", new HashMap<>());
        Host.setValue(v, "number", "S1");
        Host.setValue(v, "name", "重复付款");
        Host.setValue(v, "destentity", "demo_paybill");
        // Both combos list their values in this order once destentity is set, before checkentity
        // has any value.
        assertEquals(List.of("submit", "audit", "pay"), items(v, "landingop"));
        assertEquals(List.of("save", "submit", "audit"), items(v, "checkop"));
        Host.setValue(v, "checkop", ",save,submit,");
        Host.setValue(v, "ctrltype", "control");
        Host.setValue(v, "landingop", ",pay,");
        // Each name field receives the captions of the chosen values in order, joined by commas.
        assertEquals("保存,提交", v.getModel().getValue("checkopname"));
        assertEquals("付款", v.getModel().getValue("landingopname"));

        // Without a check bill, the match dialog does not open and only a tip is shown.
        Host.click(v, "matchscheme");
        assertNull(Host.lastChild(v));
        assertEquals(List.of("tip:请填写“校验单据”。"), Host.notifications(v));
        Host.setValue(v, "checkentity", "demo_recbill");
        // The match scheme belongs to an entry row, so a row is added before clicking.
        Host.newRow(v, "matchentity");
        Host.click(v, "matchscheme");
        HostView scheme = Host.lastChild(v);
        assertEquals("fcs_matchscheme", scheme.getFormShowParameter().getFormId());
        assertEquals("demo_recbill", scheme.getFormShowParameter().getCustomParams().get("checkentity"));
        String pairs = "[{\"destname\":\"金额\",\"checkname\":\"金额\"},{\"destname\":\"收款人\",\"checkname\":\"付款人\"}]";
        Host.closeChild(scheme, pairs);
        assertEquals("金额 等于 金额 and 收款人 等于 付款人", v.getModel().getValue("matchscheme"));

        Host.click(v, "destfilter");
        HostView dialog = Host.lastChild(v);
        assertEquals("fcs_ctrlcondition", dialog.getFormShowParameter().getFormId());
        assertEquals("demo_paybill", dialog.getFormShowParameter().getCustomParams().get("entitynumber"));
        // Only exprDesc from the returned condition appears in destfilter.
        Host.closeChild(dialog, condition("金额 大于 100"));
        assertEquals("金额 大于 100", v.getModel().getValue("destfilter"));

        Host.click(v, "checksignfield");
        String tree = (String) Host.lastChild(v).getFormShowParameter().getCustomParams().get("treenodes");
        // The field tree offered for checksignfield includes ispaid but not payee.
        assertTrue(tree.contains("\"ispaid\"") && !tree.contains("payee"), tree);
        // The returned text is "key,caption"; only the key before the comma is stored.
        Host.closeChild(Host.lastChild(v), "ispaid,是否已付");
        assertEquals("ispaid", v.getModel().getValue("checksignfield"));

        assertTrue(Host.operate(v, "save").isSuccess());
        DynamicObject saved = Store.all("fcs_suspectset").get(0);
        assertEquals(",pay,", saved.getString("landingop"));
        assertEquals(pairs, saved.getDynamicObjectCollection("matchentity").get(0).getString("matchrecord_tag"));
    }

    @Test
    void newBillsAndControlTypeResetDependentValues() {
        HostView v = Host.openForm("fcs_suspectset", new HashMap<>());
        Host.setValue(v, "destentity", "demo_paybill");
        Host.setValue(v, "ctrltype", "control");
        // Type control makes landingop required. Switching to warning removes that and clears both
        // landingop and its name.
        assertTrue(Host.mustInput(v, "landingop"));
        Host.setValue(v, "landingop", ",submit,audit,");
        assertEquals("提交,审核", v.getModel().getValue("landingopname"));
        Host.setValue(v, "ctrltype", "warning");
        assertFalse(Host.mustInput(v, "landingop"));
        assertNull(v.getModel().getValue("landingop"));
        assertNull(v.getModel().getValue("landingopname"));

        Host.newRow(v, "matchentity");
        Host.setValue(v, "checkentity", "demo_recbill");
        // Changing the check bill removes all match rows.
        assertTrue(v.getModel().getDataEntity().getDynamicObjectCollection("matchentity").isEmpty());
        Host.setValue(v, "checkop", ",save,");
        Host.newRow(v, "matchentity");
        // Changing the destination bill recomputes the landingop choices for the receipt bill. It
        // also clears checkop, its name and the match rows.
        Host.setValue(v, "destentity", "demo_recbill");
        assertEquals(List.of("submit", "audit"), items(v, "landingop"));
        assertNull(v.getModel().getValue("checkop"));
        assertNull(v.getModel().getValue("checkopname"));
        assertTrue(v.getModel().getDataEntity().getDynamicObjectCollection("matchentity").isEmpty());
    }

    @Test
    void descriptionsPastFiftyCharactersAreCut() {
        HostView v = Host.openForm("fcs_suspectset", new HashMap<>());
        Host.setValue(v, "destentity", "demo_paybill");
        Host.setValue(v, "checkentity", "demo_recbill");
        Host.newRow(v, "matchentity");
        // Exactly fifty characters are kept whole. A fifty-one-character description becomes its
        // first forty characters plus six dots.
        String fifty = "a".repeat(50);
        Host.click(v, "destfilter");
        Host.closeChild(Host.lastChild(v), condition(fifty));
        assertEquals(fifty, v.getModel().getValue("destfilter"));
        Host.click(v, "checkfilter");
        Host.closeChild(Host.lastChild(v), condition(fifty + "b"));
        assertEquals("a".repeat(40) + "......", v.getModel().getValue("checkfilter"));
        Host.click(v, "matchscheme");
        Host.closeChild(Host.lastChild(v), "[{\"destname\":\"" + "d".repeat(24) + "\",\"checkname\":\"" + "c".repeat(23) + "\"}]");
        // The 24 d's plus " 等于 " (4 characters) plus 23 c's make 51 characters. Cut at 40, that
        // keeps 24 + 4 + 12, and six dots follow.
        assertEquals("d".repeat(24) + " 等于 " + "c".repeat(12) + "......", v.getModel().getValue("matchscheme"));

        // Clearing destfilter in row 0 clears only its own record tag; the checkfilter tag stays.
        Host.setValue(v, "destfilter", "", 0);
        assertNull(v.getModel().getValue("destfilterrecord_tag", 0));
        assertNotNull(v.getModel().getValue("checkfilterrecord_tag", 0));
    }

    @Test
    void openingOrCopyingDropsLandingOperationsTheBillNoLongerOffers() {
        Object pk = saved(",submit,pay,");
        HostView opened = Host.openBill("fcs_suspectset", pk);
        // pay is not offered for the receipt bill, so opening drops it. The name is rebuilt from
        // "old" to 提交, yet the model is not marked as changed.
        assertEquals(",submit,", opened.getModel().getValue("landingop"));
        assertEquals("提交", opened.getModel().getValue("landingopname"));
        assertFalse(((HostModel) opened.getModel()).isDataChanged());
        assertEquals(",submit,", Host.copyBill("fcs_suspectset", pk).getModel().getValue("landingop"));
        // If the only value is dropped, or the value is null, landingop opens as null.
        assertNull(Host.openBill("fcs_suspectset", saved(",pay,")).getModel().getValue("landingop"));
        assertNull(Host.openBill("fcs_suspectset", saved(null)).getModel().getValue("landingop"));
    }

    /** A saved control setting on the receipt bill, which has no pay operation. */
    private static Object saved(String landingop) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_suspectset"));
        o.set("destentity", "demo_recbill");
        o.set("checkentity", "demo_paybill");
        o.set("ctrltype", "control");
        o.set("landingop", landingop);
        // A placeholder name, so a rebuilt name can be told apart from it.
        o.set("landingopname", "old");
        return Store.save(o)[0].getPkValue();
    }

    private static String condition(String desc) {
        // desc is pasted into the JSON text as it is, so callers pass plain text without quotes or
        // backslashes.
        return "{\"expression\":\"amount > 100\",\"exprDesc\":\"" + desc + "\"}";
    }

    private static List<String> items(HostView v, String key) {
        // Values are kept in combo order, because callers compare ordered lists.
        return Host.comboItems(v, key).stream().map(ComboItem::getValue).collect(Collectors.toList());
    }
}

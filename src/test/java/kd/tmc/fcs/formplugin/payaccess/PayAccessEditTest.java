/* Tests of the payment access object form (PayAccessEdit) on the stand-in host. */
package kd.tmc.fcs.formplugin.payaccess;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Drives the fcs_payaccess form. ConvertRuleCache.addRule registers a conversion rule from one
 * bill to another, and whether such a rule exists decides isbotpadd.
 */
class PayAccessEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void pairingTwoBillsWithARuleSavesAPushAccessObject() {
        // With a rule from demo_paybill to demo_recbill, the pair set below counts as a push pair.
        ConvertRuleCache.addRule("demo_paybill", "demo_recbill", "付款单生成收款单");
        HostView view = Host.openForm("fcs_payaccess", null);
        Host.setValue(view, "srcentity", "demo_paybill");
        Host.setValue(view, "destentity", "demo_recbill");
        // If the save fails, the message argument shows the form's notifications.
        assertTrue(Host.operate(view, "save").isSuccess(), String.valueOf(Host.notifications(view)));
        DynamicObject saved = Store.all("fcs_payaccess").get(0);
        assertTrue(saved.getBoolean("isbotpadd"));
        // The number joins the two entity numbers with an arrow, and the name joins their captions
        // the same way.
        assertEquals("demo_paybill -> demo_recbill", saved.getString("number"));
        assertEquals("付款单 -> 收款单", saved.getString("name"));
    }

    @Test
    void customFlagSwitchesRequiredVisibleAndClearedFields() {
        HostView view = Host.openForm("fcs_payaccess", null);
        // On a new form the source entity and both link fields are required, while the custom sign
        // is hidden and optional.
        assertTrue(Host.mustInput(view, "srcentity"));
        assertFalse(Host.mustInput(view, "customsign"));
        assertFalse(Host.visible(view, "customsign"));
        assertTrue(Host.mustInput(view, "destlkfield") && Host.mustInput(view, "destlkpkfield"));

        ConvertRuleCache.addRule("demo_paybill", "demo_recbill", "付款单生成收款单");
        Host.setValue(view, "srcentity", "demo_paybill");
        Host.setValue(view, "destentity", "demo_recbill");
        // Turning on the custom flag swaps the source entity for the custom sign. srcentity
        // becomes hidden, optional and cleared, and isbotpadd is hidden and reset to false.
        Host.setValue(view, "iscustomentity", true);
        assertTrue(Host.mustInput(view, "customsign") && Host.visible(view, "customsign"));
        assertFalse(Host.mustInput(view, "srcentity") || Host.visible(view, "srcentity") || Host.visible(view, "isbotpadd"));
        assertNull(view.getModel().getValue("srcentity"));
        assertFalse((Boolean) view.getModel().getValue("isbotpadd"));

        Host.setValue(view, "customsign", "SIGN");
        // Turning the flag off clears the custom sign.
        Host.setValue(view, "iscustomentity", false);
        assertNull(view.getModel().getValue("customsign"));
    }

    @Test
    void ruleLookupDecidesPushAdaptationAndLinkFields() {
        HostView view = Host.openForm("fcs_payaccess", null);
        Host.setValue(view, "srcentity", "demo_recbill");
        Host.setValue(view, "destentity", "demo_paybill");
        // No rule runs from demo_recbill to demo_paybill, so isbotpadd is false, yet the number is
        // still built.
        assertFalse((Boolean) view.getModel().getValue("isbotpadd"));
        assertEquals("demo_recbill -> demo_paybill", view.getModel().getValue("number"));
        Host.setValue(view, "destlkfield", "org.id");
        // Changing the target clears the link field chosen for the old target.
        Host.setValue(view, "destentity", "demo_recbill");
        assertNull(view.getModel().getValue("destlkfield"));

        Host.setValue(view, "destlkpkfield", "billno");
        ConvertRuleCache.addRule("demo_paybill", "demo_recbill", "付款单生成收款单");
        // Once the rule exists, choosing the source sets isbotpadd. That hides both link fields,
        // drops their required marks and clears destlkpkfield.
        Host.setValue(view, "srcentity", "demo_paybill");
        assertTrue((Boolean) view.getModel().getValue("isbotpadd"));
        assertFalse(Host.visible(view, "destlkfield") || Host.mustInput(view, "destlkfield"));
        assertFalse(Host.visible(view, "destlkpkfield") || Host.mustInput(view, "destlkpkfield"));
        assertNull(view.getModel().getValue("destlkpkfield"));
    }

    @Test
    void linkFieldButtonsOpenFieldTreesAndKeepPicks() {
        HostView view = Host.openForm("fcs_payaccess", null);
        // Without a target bill, the button posts a tip and opens nothing.
        Host.click(view, "destlkfield");
        assertTrue(Host.children(view).isEmpty());
        assertEquals(List.of("tip:请填写“目标单据”。"), Host.notifications(view));

        Host.setValue(view, "destentity", "demo_paybill");
        Host.click(view, "destlkfield");
        HostView picker = Host.lastChild(view);
        // The picker is a modal tmc_selectfield, and its tree arrives as JSON in the treenodes
        // param.
        assertEquals("tmc_selectfield", picker.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, picker.getFormShowParameter().getOpenStyle().getShowType());
        List<String> nodes = flatten(picker);
        // The destlkfield tree offers inner-id fields such as id, org.id and entryentity.id,
        // alongside plain fields like billno.
        assertTrue(nodes.containsAll(List.of("id=付款单.内码", "org.id=付款组织.内码", "entryentity.id=付款明细.内码",
                "billno=单据编号", "entryentity.e_amount=明细金额")), nodes.toString());
        // The picker returns "key,caption". For destlkfield a pick of billno is not kept, while
        // org.id is.
        Host.closeChild(picker, "billno,单据编号");
        assertNull(view.getModel().getValue("destlkfield"));
        Host.click(view, "destlkfield");
        Host.closeChild(Host.lastChild(view), "org.id,付款组织.内码");
        assertEquals("org.id", view.getModel().getValue("destlkfield"));

        Host.click(view, "destlkpkfield");
        picker = Host.lastChild(view);
        nodes = flatten(picker);
        // The destlkpkfield tree shows id captioned .ID and base data like org without its sub
        // fields, and it accepts billno.
        assertTrue(nodes.containsAll(List.of("id=付款单.ID", "org=付款组织", "entryentity.e_amount=明细金额")), nodes.toString());
        assertFalse(nodes.stream().anyMatch(n -> n.startsWith("org.")), nodes.toString());
        Host.closeChild(picker, "billno,单据编号");
        assertEquals("billno", view.getModel().getValue("destlkpkfield"));
    }

    @Test
    void referencedRecordOpensInViewStatus() {
        // A record that no rule points at opens in EDIT status. Once a fcs_repeatcheck rule
        // references it through payaccess, it opens in VIEW.
        DynamicObject access = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_payaccess"));
        Store.save(access);
        Object pk = access.getPkValue();
        assertEquals(OperationStatus.EDIT, Host.openBill("fcs_payaccess", pk).getFormShowParameter().getStatus());

        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("fcs_repeatcheck"));
        rule.set("payaccess", pk);
        Store.save(rule);
        assertEquals(OperationStatus.VIEW, Host.openBill("fcs_payaccess", pk).getFormShowParameter().getStatus());
    }

    /** The picker's tree as "id=text" of every node below the root. */
    private static List<String> flatten(HostView picker) {
        List<String> out = new ArrayList<>();
        collect(JSON.parseObject((String) picker.getFormShowParameter().getCustomParam("treenodes"), TreeNode.class), out);
        return out;
    }

    /**
     * Depth first: each child is added before its own children, so every parent comes before its
     * descendants, and the node passed in is never added.
     */
    private static void collect(TreeNode node, List<String> out) {
        for (TreeNode child : node.getChildren()) {
            out.add(child.getId() + "=" + child.getText());
            collect(child, out);
        }
    }
}

/* Operation-config dialog (ScheduleOperConfigPlugin with its parameter panel). */
package kd.tmc.fcs.formplugin.schedule;

import static kd.tmc.fcs.formplugin.schedule.ScheduleProposalEditTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.HostView;

/**
 * setUp saves app fcs and two parameter definitions for operation pay on demo_paybill. k2 is
 * empty. k1 has a notice plus two parameters: a required combo, settletype, and a free-text
 * remark. open() starts the dialog with initdata holding the app, the bill, an operation key,
 * fixed index, issingle and batch-size values, and earlier parameter values. On ok the dialog
 * returns a JSON string. In it, operParam maps "param-number:name" to raw values, and
 * operParamName maps the same keys to combo captions.
 */
class ScheduleOperConfigPluginTest {
    private Object app;

    @BeforeEach
    void setUp() {
        Host.reset();
        app = save("bos_app", "number", "fcs").getPkValue();
        // k2 is saved before k1 for the same bill and operation, yet the dialog is expected to
        // show k1's notice and parameters.
        save("fcs_schedule_dynparam", "number", "k2", "bizapp", app, "bussiness", "demo_paybill", "operatekey", "pay");
        // The key entryentity is repeated, and save() adds one row for each Map value, so k1 gets
        // two parameter rows.
        save("fcs_schedule_dynparam", "number", "k1", "bizapp", app, "bussiness", "demo_paybill", "operatekey", "pay",
                "attention", "付款前请先审核", "entryentity", Map.of("paramnumber", "settletype", "paramname", "结算方式", "paramtype", "combo", "mustinput",
                true, "comboitems", "{bank:'银行转账',cash:'现金'}"), "entryentity", Map.of("paramnumber", "remark", "paramname", "备注"));
    }

    /**
     * Earlier values are keyed by definition number plus parameter number. For example,
     * k1settletype → cash preloads the panel field param-settletype.
     */
    private HostView open(String op, Map<String, Object> param) {
        return Host.openForm("fcs_schedule_operconfig", Map.of("initdata", Map.of("bizapp", app, "bussiness",
                "demo_paybill", "operatekey", op, "index", 2, "issingle", true, "eachbatchsize", 50, "param", param)));
    }

    @Test
    void okReturnsConfiguredOperation() {
        HostView view = open("pay", Map.of("k1settletype", "cash"));
        assertTrue(Host.comboItems(view, "operatekey").stream().anyMatch(i -> "pay".equals(i.getValue())));
        assertEquals("付款前请先审核", view.<Label>getControl("attentionap").getText());
        assertTrue(Host.visible(view, "attentionap"));
        // The parameter panel is a child view placed in flexpanelparam. Each of its fields is
        // named param- followed by the parameter number.
        HostView panel = Host.lastChild(view);
        assertEquals("flexpanelparam", panel.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("cash", panel.getModel().getValue("param-settletype"));
        assertEquals("[bank=银行转账, cash=现金]", Host.comboItems(panel, "param-settletype").toString());
        Host.setValue(panel, "param-remark", "月末");

        // index, issingle and eachbatchsize come back exactly as given in initdata. operatename is
        // the caption of the chosen operation.
        Host.click(view, "btnok");
        assertTrue(Host.isClosed(view));
        assertEquals(JSONObject.parseObject("{eachbatchsize:50,index:2,issingle:true,operatekey:'pay',operatename:'付款',"
                + "operParam:{'param-remark:备注':'月末','param-settletype:结算方式':'cash'},"
                + "operParamName:{'param-remark:备注':'月末','param-settletype:结算方式':'现金'}}"),
                JSONObject.parseObject((String) Host.returnData(view)));
    }

    @Test
    void okNeedsOperationAndRequiredParameters() {
        // With no operation chosen, the notice is hidden and ok gives only a tip.
        HostView view = open("", Map.of());
        assertFalse(Host.visible(view, "attentionap"));
        Host.click(view, "btnok");
        assertEquals("tip:业务操作不能为空。", Host.notifications(view).get(0));
        Host.setValue(view, "operatekey", "pay");
        Host.click(view, "btnok");
        // The required combo is still blank, so ok reports an error and the dialog stays open.
        assertEquals("error:参数“结算方式”为必填参数，请填写。", Host.notifications(view).get(1));
        assertFalse(Host.isClosed(view));
        Host.setValue(view, "operatekey", "audit"); // no definition: a panel without parameters
        Host.click(view, "btnok");
        // Even with no parameters, operParam is returned, as an empty object.
        assertEquals(Map.of(), JSONObject.parseObject((String) Host.returnData(view)).getJSONObject("operParam"));
    }
}

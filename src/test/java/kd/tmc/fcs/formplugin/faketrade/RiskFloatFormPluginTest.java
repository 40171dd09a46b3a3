/*
 * 风险悬浮窗：许可服务拒绝时显示许可提示而不做任何检查；点击页签按钮时高亮该页签并只显示其面板。
 */
package kd.tmc.fcs.formplugin.faketrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Each test opens fcs_riskfloat for one saved payment bill, passing the bill id as text and
 * demo_paybill as the entity number.
 */
public class RiskFloatFormPluginTest {

    private HostView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        // The bill has an amount of 50000, so it would hit an amount rule if any check ran.
        long id = RiskScreeningTest.bill("50000", "A公司");
        view = Host.openForm("fcs_riskfloat", Map.of("bizDataId", String.valueOf(id), "entityNumber", "demo_paybill"));
    }

    @Test
    void refusedLicenceShowsItsMessageAndRunsNoCheck() {
        // With the licence refused, the main panel is hidden and the licence panel shows its
        // message. No fcs_errordata is saved, and predict_end stays unset, which shows that no
        // check ran.
        assertFalse(Host.visible(view, "flexpanelap"));
        assertTrue(Host.visible(view, "licenseinfoflex"));
        assertTrue(view.<Label>getControl("labelap").getText().contains("未分配许可分组"));
        assertTrue(Store.all("fcs_errordata").isEmpty());
        assertEquals(null, view.<Label>getControl("predict_end").getText());
    }

    @Test
    void tabClickHighlightsItAndShowsOnlyItsPanel() {
        // Clicking a tab button sets its background to #E0EFFF and adds a left border in its style
        // meta, resets the other buttons to #FFFFFF, and shows only the matching flex_ panel.
        Host.click(view, "idi");
        Map<String, Object> on = Host.controlMeta(view, "idi");
        assertEquals("#E0EFFF", on.get("bc"));
        assertEquals("1px_solid_#2A71F5", ((Map<?, ?>) ((Map<?, ?>) on.get("s")).get("b")).get("l"));
        assertEquals("#FFFFFF", Host.controlMeta(view, "general").get("bc"));
        assertTrue(Host.visible(view, "flex_idi"));
        assertFalse(Host.visible(view, "flex_general"));
        assertFalse(Host.visible(view, "flex_predict"));

        // A second click moves both the highlight and the visible panel, so only one tab is active
        // at a time.
        Host.click(view, "predict");
        assertEquals("#FFFFFF", Host.controlMeta(view, "idi").get("bc"));
        assertTrue(Host.visible(view, "flex_predict"));
        assertFalse(Host.visible(view, "flex_idi"));
    }
}

/*
 * 风险筛查任务与实时进度点击：任务筛查参数中的单据并保存结果，失败时记日志也照常回报；
 * 点击进度在父视图（无则主视图）打开实时进度页，同一视图再点不再打开。
 */
package kd.tmc.fcs.formplugin.task.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.tmc.fcs.common.enums.RiskResultEnum;
import kd.tmc.fcs.formplugin.faketrade.RiskScreeningTest;

/**
 * params() builds the job map: data type, bill ids as a bracketed list in one string, and scheme
 * id as a string. The task tests take bills and schemes from the RiskScreeningTest fixtures and
 * run RiskRealProgressTaskImpl through Host.runTask. They then read fcs_errordata, which
 * Host.reset() empties before each test, so its row count and order belong to that test alone. The
 * click test passes a parent view and a main view to RiskRealProgressClick, and the parent's page
 * cache key alreadyShowTask records the task already shown.
 */
public class RiskRealProgressTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    private static Map<String, Object> params(String ids, Object schemeId) {
        return Map.of("datatype", "fcs_riskscreening", "billIdStr", ids, "datatypeid", String.valueOf(schemeId));
    }

    @Test
    void taskScreensTheBillsStoresResultsAndReports() {
        long big = RiskScreeningTest.bill("50000", "A公司");
        long small = RiskScreeningTest.bill("100", "B公司");
        // One rule flags amount > 10000, so bill 50000 is a risk trade and bill 100 is a normal
        // one.
        DynamicObject s = RiskScreeningTest.scheme(new Object[]{"金额异常",
                RiskScreeningTest.rule(true, "大额付款", "amount", ">", "10000")});
        Map<String, Object> back = Host.runTask(new RiskRealProgressTaskImpl(), params("[" + big + "," + small + "]", s.getPkValue()));

        // The reply carries only the data type and status "1".
        assertEquals(Map.of("datatype", "fcs_riskscreening", "status", "1"), back);
        List<DynamicObject> stored = Store.all("fcs_errordata");
        assertEquals(2, stored.size());
        // Results are stored in the order the bills are listed in billIdStr.
        assertEquals(big, stored.get(0).getLong("billid"));
        assertEquals(RiskResultEnum.RISK_TRADE.getValue(), stored.get(0).getString("result"));
        assertEquals(RiskResultEnum.NORMAL_TRADE.getValue(), stored.get(1).getString("result"));
    }

    @Test
    void failedScreeningIsLoggedAndStillReported() {
        List<LogRecord> logged = new ArrayList<>();
        // A handler on the class-named logger captures records. Turning off parent handlers keeps
        // the expected error out of the console, and finally restores both settings for later
        // tests.
        Logger logger = Logger.getLogger(RiskRealProgressTaskImpl.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord r) { logged.add(r); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        try {
            long id = RiskScreeningTest.bill("50000", "A公司");
            // Scheme 999 was never saved. The task logs the thrown error, stores nothing and still
            // returns status 1.
            Map<String, Object> back = Host.runTask(new RiskRealProgressTaskImpl(), params("[" + id + "]", 999L));
            assertEquals("1", back.get("status"));
            assertEquals("风险筛查方案不存在。", logged.get(0).getThrown().getMessage());
            assertTrue(Store.all("fcs_errordata").isEmpty());
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }

    @Test
    void clickOpensProgressOnceOnTheParentOrElseTheMainView() {
        HostView parent = Host.openList("fcs_errordata", null);
        HostView main = Host.openList("demo_paybill", null);
        Map<String, Object> job = params("[1]", 5L);
        Host.clickProgress(new RiskRealProgressClick(), parent, main, job, "T1");
        // A second click on the same parent with T2 opens nothing, and the cache still holds T1.
        Host.clickProgress(new RiskRealProgressClick(), parent, main, job, "T2");

        assertEquals(1, Host.children(parent).size());
        var sp = Host.lastChild(parent).getFormShowParameter();
        assertEquals("fcs_realprogress", sp.getFormId());
        // The job map is passed whole as the params custom parameter, together with source click
        // and the task id.
        assertEquals(job, sp.getCustomParam("params"));
        assertEquals("click", sp.getCustomParam("source"));
        assertEquals("T1", sp.getCustomParam("taskId"));
        assertEquals("T1", parent.getPageCache().get("alreadyShowTask"));
        assertTrue(Host.children(main).isEmpty());

        // With no parent view, the page opens in the main view.
        Host.clickProgress(new RiskRealProgressClick(), null, main, job, "T3");
        assertEquals("T3", Host.lastChild(main).getFormShowParameter().getCustomParam("taskId"));
    }
}

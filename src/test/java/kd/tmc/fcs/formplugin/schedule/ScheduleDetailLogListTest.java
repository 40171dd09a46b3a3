/* Schedule detail-log lists (ScheduleDetailLogList): launch filters and hyperlinks. */
package kd.tmc.fcs.formplugin.schedule;

import static kd.tmc.fcs.formplugin.schedule.ScheduleProposalEditTest.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Each test starts from a cleared Host and seeds the same records: a proposal with isbei set, a
 * job-type proposal, one pay bill, a task definition, and a schedule log whose only entry failed
 * for task t0. The log() helper writes detail-log rows that point at one of these proposals and at
 * that bill. The first test opens the list with different launch parameters and checks which rows
 * it shows. The second clicks hyperlinks through opened() and checks which form each click opens
 * and what it is given.
 */
class ScheduleDetailLogListTest {
    /**
     * The newer log list, fcs_scheduledetailnew_log, is named inline in the second test.
     */
    private static final String LOG = "fcs_scheduledetail_log";
    private Object bei;
    private Object job;
    private Object bill;

    @BeforeEach
    void setUp() {
        Host.reset();
        // The isbei proposal is the only one kept when the list is opened under app bei. Its name
        // S0 comes back as planname from the result link of the older list.
        bei = save("fcs_schedule_proposal", "number", "S0", "name", "S0", "tasktype", "operation", "isbei", true).getPkValue();
        job = ScheduleProposalEditTest.proposal("S1", "job", "pay").getPkValue();
        bill = save("demo_paybill", "billno", "PB1").getPkValue();
        // The definition's number and name reach the error-detail form as jobnumber and jobname.
        // Task t0 with executestatus fail is what lets the result link open; the second test later
        // sets it to success.
        Object define = save("sch_taskdefine", "number", "TmcTask-fcs", "name", "资金调度").getString("id");
        save("fcs_schedule_log", "entryentity", Map.of("taskid", "t0", "schejobid", define, "executestatus", "fail"));
    }

    /**
     * Every row points at the PB1 bill and has opname 付款. Passing 0L as sumId links to no oper-sum
     * log, so the schemasumlogid filter leaves that row out.
     */
    private Object log(String entity, Object schedule, String task, Object sumId) {
        return save(entity, "schedule", schedule, "srcbillnumber", "PB1", "srcbillid", bill, "bussiness",
                "demo_paybill", "taskid", task, "opname", "付款", "opersumlogid", sumId).getPkValue();
    }

    /**
     * Assertions compare ordered lists, so these keys must follow the list's row order.
     */
    private static List<Object> pks(HostView list) {
        return Host.listRows(list).stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * Counting children before and after the click separates "nothing opened" (null) from an
     * earlier child that is still open.
     */
    private static FormShowParameter opened(HostView list, String field, Object pk) {
        int before = Host.children(list).size();
        Host.clickHyperLink(list, field, pk);
        return Host.children(list).size() == before ? null : Host.lastChild(list).getFormShowParameter();
    }

    @Test
    void launchFiltersLimitRows() {
        // This row is found through its oper-sum log, whose schemasumlogid is 500, and not through
        // a field on the row itself.
        Object first = log(LOG, bei, "t0", save("fcs_scheduleopersum_log", "schemasumlogid", 500L).getPkValue());
        Object second = log(LOG, job, "t1", 0L);
        assertEquals(List.of(first), pks(Host.openList(LOG, Map.of("schemasumlogid", 500L))));
        // schemaid only limits the first load: the filter's default stays null, and a plain search
        // then returns both rows.
        HostView list = Host.openList(LOG, Map.of("schemaid", job));
        assertEquals(List.of(second), pks(list));
        assertNull(Host.initFilter(list).get(0).getDefaultValue());
        Host.search(list);
        assertEquals(List.of(first, second), pks(list));
        assertEquals(List.of(second), pks(Host.openList(LOG, Map.of("taskid", List.of("t1")))));

        // Opening with app id bei, instead of through openList, limits both the search and the
        // first filter's combo to isbei proposals.
        ListShowParameter p = new ListShowParameter();
        p.setFormId(LOG);
        p.setAppId("bei");
        list = Host.open(p);
        Host.search(list);
        assertEquals(List.of(first), pks(list));
        assertEquals(List.of("S0"), ((CommonFilterColumn) Host.initFilter(list).get(0)).getComboItems().stream()
                .map(i -> i.getCaption().getLocaleValue()).toList());
        // The added number = x filter matches no proposal, so F7 offers nothing.
        assertTrue(Host.f7Select(list, "schedule.id", List.of(new QFilter("number", "=", "x"))).isEmpty());
    }

    @Test
    void hyperLinksOpenSourceBillProposalAndErrorDetails() {
        // Task t0 matches the failed schedule log entry, so the result link of this row can open.
        Object row = log(LOG, bei, "t0", 0L);
        HostView list = Host.openList(LOG, null);
        BillShowParameter src = (BillShowParameter) opened(list, "srcbillnumber", row);
        assertEquals(List.of("demo_paybill", bill, OperationStatus.VIEW), List.of(src.getFormId(), src.getPkId(), src.getStatus()));
        // An operation-type proposal opens fcs_schedule_bussoper, while the job-type one in the
        // newer list opens fcs_schedule_task.
        assertEquals("fcs_schedule_bussoper", opened(list, "schedule_number", row).getFormId());
        assertEquals(Map.of("taskId", "t0", "jobname", "资金调度", "planname", "S0", "jobnumber", "TmcTask-fcs"),
                opened(list, "result", row).getCustomParams());

        // The list is opened before its row exists, and clicks still find that row by primary key.
        HostView newList = Host.openList("fcs_scheduledetailnew_log", null);
        Object newRow = log("fcs_scheduledetailnew_log", job, "t0", 0L);
        assertEquals("fcs_schedule_task", opened(newList, "schedulename", newRow).getFormId());
        // In the newer list, planname is the row's opname, not the proposal name.
        assertEquals("付款", opened(newList, "result", newRow).getCustomParam("planname"));
        // Once the source bill is gone, its link opens nothing and shows a tip instead.
        Store.delete("demo_paybill", bill);
        assertNull(opened(newList, "srcbillnumber", newRow));
        assertEquals("tip:找不到该来源单据编码字段。", Host.notifications(newList).get(0));
        DynamicObject done = Store.all("fcs_schedule_log").get(0);
        done.set("entryentity.executestatus", "success");
        Store.save(done);
        // With the t0 entry now marked success, the result link opens nothing.
        assertNull(opened(list, "result", row));
    }
}

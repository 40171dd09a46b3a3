/* Schedule proposal (ScheduleProposalEdit with its embedded plan form). */
package kd.tmc.fcs.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Tests the proposal edit form and also provides the save() and proposal() fixtures that the other
 * schedule tests import. newProposal() fills the bussoper form for operation pay and sets endtime
 * on the embedded plan form, which is its last child view. A successful save writes the proposal,
 * a plan and a job, and the proposal reaches the job through scheplan.job. The tests cover the
 * first save, a later save that rewrites the job, plan validation with rollback, and the
 * confirmation shown when another proposal already schedules the same operation.
 */
class ScheduleProposalEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /** Saves a record from key/value pairs; a Map value adds an entry row. */
    @SuppressWarnings("unchecked")
    static DynamicObject save(String entity, Object... kv) {
        // kv must hold name/value pairs, so its length has to be even; an odd length reads past
        // the end at kv[i + 1].
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            // Each Map entry is set on a newly added row of the collection named by the key. A key
            // that appears twice therefore yields two rows.
            if (kv[i + 1] instanceof Map) {
                ((Map<String, Object>) kv[i + 1]).forEach(obj.getDynamicObjectCollection((String) kv[i]).addNew()::set);
            } else {
                obj.set((String) kv[i], kv[i + 1]);
            }
        }
        // Store.save returns the saved objects; the first one is the record whose primary key
        // callers read.
        return Store.save(obj)[0];
    }

    /**
     * Saved straight through Store, bypassing the edit form, with one task row for the given
     * operation.
     */
    static DynamicObject proposal(String number, String type, String op) {
        return save("fcs_schedule_proposal", "number", number, "name", number, "tasktype", type, "bussiness",
                "demo_paybill", "taskentry", Map.of("operatekey", op));
    }

    private static HostView newProposal() {
        HostView view = Host.openForm("fcs_schedule_bussoper", null);
        Host.setValue(view, "number", "S1");
        Host.setValue(view, "name", "S1");
        Host.setValue(view, "bussiness", "demo_paybill");
        Host.newRow(view, "taskentry");
        Host.setValue(view, "operatekey", "pay");
        // endtime belongs to the plan form, not the proposal; without it the save fails, as the
        // third test shows.
        Host.setValue(Host.lastChild(view), "endtime", new Date(4102444800000L));
        return view;
    }

    private static DynamicObject job(HostView view) {
        // Loaded again on each call, so it reflects the latest save.
        return Store.load("sch_job", view.getModel().getDataEntity().get("scheplan.job.id"));
    }

    @Test
    void newProposalSavesItsPlanAndJob() {
        HostView view = newProposal();
        // A new form defaults the receiver to user 1.
        assertEquals(1L, view.getModel().getDataEntity().getLong("inforeceiver.id"));
        Map<String, Object> params = Host.lastChild(view).getFormShowParameter().getCustomParams();
        Object id = view.getModel().getValue("id");
        // The proposal id already exists before the first save, because the plan's paramjsonstr
        // carries it as [{"Id":id}].
        assertTrue(params.get("paramjsonstr").toString().contains("[{\"Id\":" + id + "}]"));
        Host.setValue(view, "executor", 2L);

        // The first save sets status A and stores the plan's key in scheplan. The job runs as the
        // executor, under app fcs, with the same paramjsonstr.
        assertTrue(Host.operate(view, "save").isSuccess());
        DynamicObject saved = Store.load("fcs_schedule_proposal", id);
        assertEquals("A", saved.getString("status"));
        assertEquals(saved.get("scheplan.id"), Host.lastChild(view).getModel().getDataEntity().getPkValue());
        assertEquals(List.of(2L, "fcs", params.get("paramjsonstr")), List.of(job(view).getLong("runbyuser.id"),
                job(view).get("taskclassname.appid"), job(view).get("params")));
    }

    @Test
    void laterSaveUpdatesJobAndTaskTypeChoosesForm() {
        HostView view = newProposal();
        Host.operate(view, "save");
        DynamicObject job = job(view);
        // The job's task class is pointed at an app-bei definition. After the next save it shows
        // fcs again, so each save rewrites the job.
        job.set("taskclassname", save("sch_taskdefine", "appid", "bei").getPkValue());
        Store.save(job);
        Host.setValue(view, "executor", 2L);
        // Task type job makes openBill route to fcs_schedule_task. The operation-type proposal in
        // the last test routes to fcs_schedule_bussoper instead.
        Host.setValue(view, "tasktype", "job");
        assertTrue(Host.operate(view, "save").isSuccess());
        assertEquals(List.of(2L, "fcs"), List.of(job(view).getLong("runbyuser.id"), job(view).get("taskclassname.appid")));
        HostView opened = Host.openBill("fcs_schedule_proposal", view.getModel().getValue("id"));
        assertEquals("fcs_schedule_task", opened.getFormShowParameter().getFormId());
    }

    @Test
    void planIsValidatedAndFailedSaveDropsIt() {
        HostView view = newProposal();
        HostView plan = Host.lastChild(view);
        Host.setValue(plan, "endtime", null);
        assertFalse(Host.operate(view, "save").isSuccess());
        Host.setValue(plan, "endtime", new Date(0));
        // Checks run in order: first a required endtime, then an endtime later than the start.
        // Each failure adds one error.
        assertFalse(Host.operate(view, "save").isSuccess());
        assertEquals(List.of("error:参数“失效时间”为必填参数，请填写。", "error:失效时间应大于开始时间。"),
                Host.notifications(view));

        view = newProposal();
        // When the proposal's own field fails, no plan is left in the store and the scheplan
        // reference is cleared.
        Host.setValue(view, "name", null);
        assertFalse(Host.operate(view, "save").isSuccess());
        assertTrue(Store.all("sch_schedule").isEmpty());
        assertNull(view.getModel().getValue("scheplan"));
    }

    @Test
    void duplicateOperationAsksBeforeSaving() {
        // S0 already schedules pay on the same bill. S9 schedules audit and raises no conflict.
        Object pk = proposal("S0", "operation", "pay").getPkValue();
        proposal("S9", "operation", "audit");
        HostView view = newProposal();
        Host.operate(view, "save");
        assertTrue(Host.confirmMessage(view).startsWith("调度方案“S0”已调度"));
        Host.answer(view, false);
        // Answering no saves nothing, so only S0 and S9 remain.
        assertEquals(2, Store.all("fcs_schedule_proposal").size());
        Host.operate(view, "save");
        Host.answer(view, true);
        assertEquals(3, Store.all("fcs_schedule_proposal").size());
        assertEquals("fcs_schedule_bussoper", Host.openBill("fcs_schedule_proposal", pk).getFormShowParameter().getFormId());
    }
}

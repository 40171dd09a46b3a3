/*
 * Stand-in for the host scheduler's plan form plug-in, which the plan form fcs_schedule_plan (over
 * the host's sch_schedule) runs when a schedule proposal embeds it with creation parameters. A new
 * plan takes its name and number from the proposal's parameters and starts now; its first save
 * creates the scheduler job (sch_job) from them: task number and name, task definition, executor
 * and the parameter JSON.
 */
package kd.bos.schedule.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SchedulePlanEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter p = getView().getFormShowParameter();
        getModel().setValue("name", p.getCustomParam("schedulename"));
        getModel().setValue("number", p.getCustomParam("tasknumber"));
        getModel().setValue("starttime", new Date());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey()) || getModel().getValue("job") != null) {
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", p.getCustomParam("tasknumber"));
        job.set("name", p.getCustomParam("taskname"));
        job.set("taskclassname", Long.valueOf((String) p.getCustomParam("taskdefineid")));
        job.set("runbyuser", p.getCustomParam("executor"));
        job.set("params", p.getCustomParam("paramjsonstr"));
        SaveServiceHelper.save(new DynamicObject[]{job});
        getModel().setValue("job", job.getPkValue());
    }
}

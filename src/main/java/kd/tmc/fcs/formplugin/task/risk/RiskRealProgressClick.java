/*
 * Opens the real-time progress page when a scheduled task's progress is clicked, unless the chosen
 * view's page cache already holds an alreadyShowTask entry.
 */
package kd.tmc.fcs.formplugin.task.risk;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.tmc.fbp.common.progress.TmcProgressClick;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

/**
 * @Description 实时进度点击事件
 */
public class RiskRealProgressClick extends TmcProgressClick {

    @Override
    public void showExecuteProgress(TaskInfo taskInfo) {
        // The parent view is preferred; the main view is used only when there is no parent.
        IFormView view = this.getParentView();
        if(view == null){
            view = this.getMainView();
        }
        String alreadyShowTask = view.getPageCache().get("alreadyShowTask");
        // 当前进度已展现，直接返回
        if(alreadyShowTask != null){
            return;
        }
        Map<String, Object> params = this.getJobFormInfo().getJobInfo().getParams();
        FormShowParameter sp = new FormShowParameter();
        // Hands over the job parameters, the click marker and the task id.
        RiskServiceHelper.showRealProgressTask(view, sp, params, "click", taskInfo.getId());
    }
}

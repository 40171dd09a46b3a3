/* Stand-in for the maker's shared library's task-progress click: the views and job behind the click. */
package kd.tmc.fbp.common.progress;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.TaskInfo;

public abstract class TmcProgressClick {
    private IFormView parentView;
    private IFormView mainView;
    private JobFormInfo jobFormInfo;

    /** The scheduler hands over the views and the job before it calls showExecuteProgress. */
    public void setViews(IFormView parentView, IFormView mainView, JobFormInfo jobFormInfo) {
        this.parentView = parentView;
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public abstract void showExecuteProgress(TaskInfo taskInfo);
}

/* Stand-in for the host scheduler's job form info: the job behind a progress click. */
package kd.bos.schedule.api;

public class JobFormInfo {
    private final JobInfo jobInfo;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }
}

/*
 * Task types of a schedule proposal (fcs_schedule_proposal.tasktype): a business operation run on
 * bills, or a scheduler job. The values are the combo item values of that field.
 */
package kd.tmc.fcs.common.enums;

public enum ScheduleTaskTypeEnum {
    /** 业务操作 */
    OPERATION("operation"),
    /** 调度作业 */
    JOB("job");

    private final String value;

    ScheduleTaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOperation(String value) {
        return OPERATION.value.equals(value);
    }

    public static boolean isJob(String value) {
        return JOB.value.equals(value);
    }
}

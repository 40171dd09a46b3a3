/* Stand-in for the host scheduler's task info. */
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

/* Stand-in for the host scheduler's job info: the job's parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private final Map<String, Object> params;

    public JobInfo(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}

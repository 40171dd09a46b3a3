/*
 * A dynamic operation-parameter definition (one fcs_schedule_dynparam record): its unique key
 * (the definition number), the attention text shown above the parameters, and its parameters.
 * Plain bean, written with SerializationUtils and read back with fastjson.
 */
package kd.tmc.fcs.common.model;

import java.util.ArrayList;
import java.util.List;

public class DynamicParamBean {
    private String uniqueKey;
    private String attention;
    private List<ParamEntryBean> params = new ArrayList<>();

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getAttention() {
        return attention;
    }

    public void setAttention(String attention) {
        this.attention = attention;
    }

    public List<ParamEntryBean> getParams() {
        return params;
    }

    public void setParams(List<ParamEntryBean> params) {
        this.params = params;
    }
}

/*
 * Parameter panel fcs_schedule_paramop of the operation-config dialog. It fills its fields,
 * keyed "param-<parameter number>", with the values given earlier in the definition passed as
 * the custom parameter operParam (a DynamicParamBean JSON).
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

public class ScheduleParamOpEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParam("operParam");
        for (ParamEntryBean param : JSONObject.parseObject(json, DynamicParamBean.class).getParams()) {
            String key = "param-" + param.getNumber();
            if (param.getParamval() != null && getModel().getDataEntityType().getFields().containsKey(key)) {
                getModel().setValue(key, param.getParamval());
            }
        }
    }
}

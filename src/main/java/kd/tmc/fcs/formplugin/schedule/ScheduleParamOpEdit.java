/*
 * Parameter panel fcs_schedule_paramop of the operation-config dialog. Before it opens, it builds
 * one field per parameter of the definition passed as the custom parameter operParam (a
 * DynamicParamBean JSON), keyed "param-<parameter number>": a text field, or a combo with the
 * parameter's items, required when the parameter is. Then it fills them with the values given earlier.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 调度方案 - 业务操作参数面板
 */
public class ScheduleParamOpEdit extends AbstractFormPlugin {

    private static final String FORM_ID = "fcs_schedule_paramop";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        JSONObject fields = new JSONObject(true);
        for (ParamEntryBean param : operParam((FormShowParameter) e.getSource()).getParams()) {
            fields.put("param-" + param.getNumber(), new JSONObject(true).fluentPut("kind", "combo".equals(param.getType()) ? "combo" : "text")
                    .fluentPut("name", param.getName()).fluentPut("must", param.isMustInput())
                    .fluentPut("items", param.getComboitems() == null ? null : JSONObject.parseObject(param.getComboitems(), Feature.OrderedField)));
        }
        JSONObject meta = (JSONObject) EntityMetadataCache.meta(FORM_ID).clone();
        EntityMetadataCache.register(FORM_ID, meta.fluentPut("fields", fields));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (ParamEntryBean param : operParam(getView().getFormShowParameter()).getParams()) {
            if (param.getParamval() != null) {
                getModel().setValue("param-" + param.getNumber(), param.getParamval());
            }
        }
    }

    private static DynamicParamBean operParam(FormShowParameter parameter) {
        return JSONObject.parseObject((String) parameter.getCustomParam("operParam"), DynamicParamBean.class);
    }
}

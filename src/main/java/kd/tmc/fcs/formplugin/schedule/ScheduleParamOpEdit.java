/*
 * Parameter panel fcs_schedule_paramop of the operation-config dialog. When the host asks for the
 * panel's data entity type, it hands back a copy with one property per parameter of the definition
 * passed as the custom parameter operParam (a DynamicParamBean JSON), keyed "param-<parameter
 * number>": a text property, or a combo property with the parameter's items, named and required as
 * the parameter is. Then it fills them with the values given earlier.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.GetEntityTypeEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * 调度方案 - 业务操作参数面板
 */
public class ScheduleParamOpEdit extends AbstractFormPlugin {

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType type = e.getOriginalEntityType().clone();
        for (ParamEntryBean param : operParam(getView().getFormShowParameter()).getParams()) {
            FieldProp prop = "combo".equals(param.getType()) ? comboProp(param.getComboitems()) : new TextProp();
            prop.setName("param-" + param.getNumber());
            prop.setDisplayName(new LocaleString(param.getName()));
            prop.setMustInput(param.isMustInput());
            type.addProperty(prop);
        }
        e.setNewEntityType(type);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (ParamEntryBean param : operParam(getView().getFormShowParameter()).getParams()) {
            if (param.getParamval() != null) {
                getModel().setValue("param-" + param.getNumber(), param.getParamval());
            }
        }
    }

    /**
     * 下拉参数属性，选项取自 {值: 名称} 形式的 JSON
     */
    private static ComboProp comboProp(String comboitems) {
        List<ComboItem> items = new ArrayList<>();
        if (comboitems != null) {
            JSONObject.parseObject(comboitems, Feature.OrderedField)
                    .forEach((value, caption) -> items.add(new ComboItem(new LocaleString(String.valueOf(caption)), value)));
        }
        ComboProp prop = new ComboProp();
        prop.setComboItems(items);
        return prop;
    }

    private static DynamicParamBean operParam(FormShowParameter parameter) {
        return JSONObject.parseObject((String) parameter.getCustomParam("operParam"), DynamicParamBean.class);
    }
}

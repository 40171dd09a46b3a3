/* Stand-in for the shared library's property helper: fills combos with an entity's fields of chosen
 * types and opens the property picker, a host form with a plain id and no metadata (it opens empty;
 * whoever plays the user closes it with a JSON array of the chosen property keys). */
package kd.tmc.fbp.formplugin.common.selectprop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;

/**
 * 选择实体属性帮助类
 */
public class SelectEntityPropHelper {
    /** Form id of the property picker. */
    public static final String FORM_SELECTPROP = "fbp_selectentityprop";

    /** Sets the combo's choices, in list order. */
    public static void initEnumPropItems(IFormView view, String comboKey, List<EntityPropInfo> props) {
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(props.stream().map(p -> new ComboItem(new LocaleString(p.getCaption()), p.getValue()))
                .collect(Collectors.toList()));
    }

    /**
     * Offers the entity's header fields of the given types (all fields when none are given), each
     * as its key captioned by its display name; a long type also offers the primary key "id".
     */
    public static void initEnumPropItems(IFormView view, String entityNumber, String comboKey,
            EntityPropTypeEnum[] types) {
        List<EntityPropInfo> props = new ArrayList<>();
        if (Arrays.asList(types).contains(EntityPropTypeEnum.LONG)) {
            props.add(EntityPropInfo.build("id", "ID"));
        }
        for (Map.Entry<String, ?> e : EntityMetadataCache.getDataEntityType(entityNumber).getFields().entrySet()) {
            FieldProp field = (FieldProp) e.getValue();
            if (types.length == 0 || Arrays.stream(types).anyMatch(t -> t.matches(field.getKind(), field.getRefEntity()))) {
                props.add(EntityPropInfo.build(e.getKey(), field.getDisplayName().getLocaleValue()));
            }
        }
        initEnumPropItems(view, comboKey, props);
    }

    /** Opens the picker modal; its return comes to the plug-in's closedCallBack under the action id. */
    public static void showSelectProps(SelectEntityPropParam param) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(FORM_SELECTPROP);
        show.setCustomParam("entitynumber", param.entityNumber);
        show.setCustomParam("proptypes", Arrays.stream(param.propTypes).map(Enum::name).collect(Collectors.joining(",")));
        show.setCustomParam("multiselect", param.multiSelect);
        show.setCustomParam("includeentity", param.includeEntity);
        show.setCustomParam("includerefprop", param.includeRefProp);
        show.setCustomParam("includepkfield", param.includePKField);
        show.setCloseCallBack(new CloseCallBack(param.plugin, param.actionId));
        show.getOpenStyle().setShowType(ShowType.Modal);
        param.view.showForm(show);
    }

    /** The picker's return, a JSON array of property keys, as the keys joined by commas. */
    public static String getSelectPropValues(String returnData) {
        return String.join(",", JSON.parseArray(returnData, String.class));
    }
}

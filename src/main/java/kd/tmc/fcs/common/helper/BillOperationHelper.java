/*
 * Fills operation combos of the fcs settings forms with a bill's operations whose type is in a
 * white list (item value = operation key, caption = operation name) and maps chosen keys back to
 * their names.
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public final class BillOperationHelper {

    private BillOperationHelper() {
    }

    /** 用单据 entityNumber 中类型属于 opTypeWhiteList 的操作填充各下拉控件；单据为空时不处理。 */
    public static void setOperateComboItem(IFormView view, String entityNumber, Set<String> opTypeWhiteList, String... comboKeys) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            if (opTypeWhiteList.contains(String.valueOf(op.get("type")))) {
                items.add(new ComboItem(new LocaleString(String.valueOf(op.get("name"))), String.valueOf(op.get("key"))));
            }
        }
        for (String comboKey : comboKeys) {
            view.<ComboEdit>getControl(comboKey).setComboItems(items);
        }
    }

    /**
     * 取操作编码的名称，逗号连接；一个都没有时返回 null。名称取自下拉控件 comboKey 的选项；选项尚未填充时
     * （如加载单据时）取自目标单据 destentity 的操作。
     */
    public static String getOpNameBykey(IFormView view, List<String> opKeys, String comboKey) {
        Map<String, String> names = new HashMap<>();
        view.<ComboEdit>getControl(comboKey).getComboItems()
                .forEach(item -> names.put(item.getValue(), item.getCaption().getLocaleValue()));
        Object bill = view.getModel().getValue("destentity");
        if (names.isEmpty() && bill instanceof DynamicObject) {
            EntityMetadataCache.getDataEntityOperate(((DynamicObject) bill).getString("number"))
                    .forEach(op -> names.put(String.valueOf(op.get("key")), String.valueOf(op.get("name"))));
        }
        String joined = opKeys.stream().map(names::get).filter(Objects::nonNull).collect(Collectors.joining(","));
        return joined.isEmpty() ? null : joined;
    }
}

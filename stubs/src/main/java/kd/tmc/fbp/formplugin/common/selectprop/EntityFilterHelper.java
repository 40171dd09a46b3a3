/* Stand-in for the shared library's filter helper: a filter condition is kept as FilterCondition JSON,
 * loaded into filter grids, turned into a QFilter, and edited in the filter dialog, a host form with a
 * plain id and no metadata (it opens empty; whoever plays the user closes it with the condition JSON). */
package kd.tmc.fbp.formplugin.common.selectprop;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 实体过滤条件帮助类
 */
public class EntityFilterHelper {
    /** Form id of the filter dialog. */
    public static final String FORM_BILLFILTER = "fbp_billfilter";

    /** The condition's rows joined with AND; a blank or empty condition matches every row. */
    public static QFilter getFilterGridFilter(String conditionJson, String entityNumber) {
        QFilter filter = null;
        FilterCondition cond = conditionJson == null || conditionJson.isBlank() ? null
                : SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        if (cond != null && cond.getFilterRow() != null) {
            for (SimpleFilterRow row : cond.getFilterRow()) {
                QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
                filter = filter == null ? rowFilter : filter.and(rowFilter);
            }
        }
        return filter != null ? filter : new QFilter("id", "is not null", null);
    }

    /** Points the grid at the entity (null clears it) and empties its condition. */
    public static void initFilterGrid(IFormView view, String gridKey, String entityNumber) {
        FilterGrid grid = view.getControl(gridKey);
        grid.setEntityNumber(entityNumber);
        grid.SetValue(new FilterCondition());
    }

    /** Puts a saved condition into the grid; a blank one changes nothing. */
    public static void loadFilterGrid(IFormView view, String gridKey, String conditionJson) {
        if (conditionJson == null || conditionJson.isBlank()) {
            return;
        }
        FilterCondition cond = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        if (cond != null) {
            ((FilterGrid) view.getControl(gridKey)).SetValue(cond);
        }
    }

    /** Opens the filter dialog modal on the entity, seeded with the saved condition (may be null). */
    public static void showBillFilterForm(String entityNumber, String conditionJson, IFormView view,
            AbstractFormPlugin plugin, String actionId) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(FORM_BILLFILTER);
        show.setCustomParam("entitynumber", entityNumber);
        show.setCustomParam("filter", conditionJson);
        show.setCloseCallBack(new CloseCallBack(plugin, actionId));
        show.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(show);
    }
}

/* Stand-in for the shared library's property-picker settings: the entity whose properties are
 * offered, the calling view and plug-in, the callback action id and the picker options. */
package kd.tmc.fbp.formplugin.common.selectprop;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.enums.EntityPropTypeEnum;

/**
 * 选择实体属性参数
 */
public class SelectEntityPropParam {
    final String entityNumber;
    final IFormView view;
    final AbstractFormPlugin plugin;
    final String actionId;
    boolean includeEntity;
    boolean multiSelect;
    boolean includeRefProp;
    boolean includePKField;
    EntityPropTypeEnum[] propTypes = new EntityPropTypeEnum[0];

    private SelectEntityPropParam(String entityNumber, IFormView view, AbstractFormPlugin plugin, String actionId) {
        this.entityNumber = entityNumber;
        this.view = view;
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public static SelectEntityPropParam build(String entityNumber, IFormView view, AbstractFormPlugin plugin,
            String actionId) {
        return new SelectEntityPropParam(entityNumber, view, plugin, actionId);
    }

    public SelectEntityPropParam setIncludeEntity(boolean includeEntity) {
        this.includeEntity = includeEntity;
        return this;
    }

    public SelectEntityPropParam setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        return this;
    }

    public SelectEntityPropParam setIncludeRefProp(boolean includeRefProp) {
        this.includeRefProp = includeRefProp;
        return this;
    }

    /** No types means every property. */
    public SelectEntityPropParam setPropTypes(EntityPropTypeEnum... propTypes) {
        this.propTypes = propTypes;
        return this;
    }

    public SelectEntityPropParam setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
        return this;
    }
}

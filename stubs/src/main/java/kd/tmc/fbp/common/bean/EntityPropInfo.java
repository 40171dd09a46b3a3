/* Stand-in for the shared library's property bean: one combo choice, a property key and its caption. */
package kd.tmc.fbp.common.bean;

/**
 * 实体属性信息
 */
public class EntityPropInfo {
    private final String value;
    private final String caption;

    private EntityPropInfo(String value, String caption) {
        this.value = value;
        this.caption = caption;
    }

    public static EntityPropInfo build(String value, String caption) {
        return new EntityPropInfo(value, caption);
    }

    public String getValue() {
        return value;
    }

    public String getCaption() {
        return caption;
    }
}

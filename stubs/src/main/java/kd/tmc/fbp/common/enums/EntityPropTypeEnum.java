/* Stand-in for the shared library's property-type enum: each type names the field kinds (and, for
 * references, the referenced entity) it accepts, so combos and pickers can be limited to it. */
package kd.tmc.fbp.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 实体属性类型
 */
public enum EntityPropTypeEnum {
    LONG(null, "bigint"), ORG("bos_org", "ref"), CURRENCY("bd_currency", "ref"), DATE(null, "date"),
    BASEDATA(null, "ref"), AMOUNT(null, "amount", "decimal"), ENUM(null, "combo", "mulcombo");

    private final String refEntity;
    private final List<String> kinds;

    EntityPropTypeEnum(String refEntity, String... kinds) {
        this.refEntity = refEntity;
        this.kinds = Arrays.asList(kinds);
    }

    /** The types of a property that can identify a bill: a long id or a base-data reference. */
    public static EntityPropTypeEnum[] getBillType() {
        return new EntityPropTypeEnum[] { LONG, BASEDATA };
    }

    /** True when a field of this kind (referring to refEntity, for references) is of this type. */
    public boolean matches(String kind, String fieldRefEntity) {
        return kinds.contains(kind) && (refEntity == null || refEntity.equals(fieldRefEntity));
    }
}

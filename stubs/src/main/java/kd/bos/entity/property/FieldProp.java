/*
 * Stand-in for the host platform's field property: one field of an entity, of a kind (text, mtext,
 * largetext, combo, mulcombo, boolean, integer, bigint, decimal, amount, date, ref) read from metadata.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private JSONObject def = new JSONObject();

    public FieldProp() {
    }

    /** A field of the kind, built by code rather than read from metadata. */
    protected FieldProp(String kind) {
        def.put("kind", kind);
    }

    /** Builds the property of the field's kind from its metadata (a kind name or an object). */
    public static FieldProp create(String name, Object meta) {
        JSONObject def = meta instanceof JSONObject ? (JSONObject) meta : new JSONObject().fluentPut("kind", meta);
        String kind = def.getString("kind");
        FieldProp prop = "bigint".equals(kind) ? new BigIntProp() : "boolean".equals(kind) ? new BooleanProp()
                : kind.endsWith("combo") ? new ComboProp() : kind.endsWith("text") ? new TextProp() : new FieldProp();
        prop.name = name;
        prop.def = def;
        return prop;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(def.getString("name") == null ? name : def.getString("name"));
    }

    public void setDisplayName(LocaleString displayName) {
        def.put("name", displayName.getLocaleValue());
    }

    public boolean isMustInput() {
        return def.getBooleanValue("must");
    }

    public void setMustInput(boolean mustInput) {
        def.put("must", mustInput);
    }

    public String getKind() {
        return def.getString("kind");
    }

    public String getRefEntity() {
        return def.getString("ref");
    }

    /** The database column: "column" when given, else F + KEY (+ ID for a reference). */
    public String getColumn() {
        String column = def.getString("column");
        return column != null ? column : "F" + name.toUpperCase() + ("ref".equals(getKind()) ? "ID" : "");
    }

    public Object defaultValue() {
        return convert(def.get("default"));
    }

    /** Converts a value set into this field to the field's kind. */
    public Object convert(Object v) {
        String kind = getKind();
        if ("boolean".equals(kind)) {
            return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
        }
        if (v == null || v instanceof DynamicObject && !"ref".equals(kind)) {
            return v;
        }
        switch (kind) {
        case "ref":
            return v instanceof DynamicObject ? v : "".equals(v) ? null : Store.loadRef(getRefEntity(), v);
        case "bigint":
            return "".equals(v) ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        case "integer":
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        case "decimal":
        case "amount":
            return new BigDecimal(v.toString());
        case "date":
            return v instanceof Date ? v : parseDate(v.toString());
        default:
            return v.toString();
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

/*
 * Stand-in for the host's preset-data script builder: renders INSERT statements for rows of a table.
 * The stand-in host keeps data in kd.bos.host.Store, not in tables, so each call mirrors the store rows
 * of the entity whose table alias matches into a private in-memory H2 table (values as parameters):
 * the main table <alias> (FID + header fields), its multilingual table <alias>_L (FPKID = FID, FID,
 * FLOCALEID zh_CN + mtext fields) or an entry table named by the entry's "alias" (FID, FENTRYID,
 * FSEQ + entry fields). It then runs the given select and where on it and renders one INSERT per row.
 * Long texts (largetext fields) are not written inline: the INSERT carries NULL and the result's
 * "longtext" list carries them (table, key column, key, column, text). All routes share one store.
 */
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Store;

public class PreInsDataScriptBuilder {

    /** One mirrored table: its key column, columns, long-text columns and rows (column -> value). */
    private record Table(String key, List<String> cols, Set<String> longCols, List<Map<String, Object>> rows) {
    }

    /**
     * @param route   database route (one store serves all routes here)
     * @param params  values for the "?" marks of where, or null
     * @param orderBy order of the rows, or null for the first selected column
     * @return "sql": the INSERT statements; "longtext": the long texts left out of them
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectCols, String where,
                                                  Object[] params, String orderBy) {
        Table t = mirror(table);
        List<String> cols = t.cols;
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> longTexts = new ArrayList<>();
        result.put("longtext", longTexts);
        if (cols.isEmpty()) {
            result.put("sql", "");
            return result;
        }
        String sql = "SELECT " + selectCols + " FROM " + table + (where == null ? "" : " WHERE " + where)
                + " ORDER BY " + (orderBy == null ? selectCols.split(",")[0] : orderBy);
        StringBuilder out = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            c.createStatement().execute("CREATE TABLE " + table + " (" + cols.stream()
                    .map(col -> col + " " + sqlType(t.rows, col)).collect(Collectors.joining(",")) + ")");
            PreparedStatement ins = c.prepareStatement("INSERT INTO " + table + " (" + String.join(",", cols)
                    + ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")");
            for (Map<String, Object> row : t.rows) {
                for (int i = 0; i < cols.size(); i++) {
                    ins.setObject(i + 1, row.get(cols.get(i)));
                }
                ins.executeUpdate();
            }
            PreparedStatement select = c.prepareStatement(sql);
            for (int i = 0; params != null && i < params.length; i++) {
                select.setObject(i + 1, params[i]);
            }
            ResultSet rs = select.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i);
                    Object value = rs.getObject(i);
                    if (t.longCols.contains(col) && value != null) {
                        Map<String, Object> text = new LinkedHashMap<>();
                        text.put("table", table);
                        text.put("keycolumn", t.key);
                        text.put("key", rs.getObject(t.key));
                        text.put("column", col);
                        text.put("text", value);
                        longTexts.add(text);
                        value = null;
                    }
                    values.add(literal(value));
                }
                out.append("INSERT INTO ").append(table).append(" (").append(selectCols.replace(" ", ""))
                        .append(") VALUES (").append(String.join(",", values)).append(");\r\n");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
        result.put("sql", out.toString());
        return result;
    }

    /** The rows of the entity table named table, read from the store; no columns when no stored entity has it. */
    private static Table mirror(String table) {
        for (String number : new ArrayList<>(Store.entities())) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            String alias = type.getAlias();
            if (alias == null) {
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            if (table.equalsIgnoreCase(alias) || table.equalsIgnoreCase(alias + "_L")) {
                boolean lang = !table.equalsIgnoreCase(alias);
                List<String> keys = lang ? List.of("FPKID", "FID", "FLOCALEID") : List.of("FID");
                for (DynamicObject o : Store.all(number)) {
                    rows.add(row(keys, Arrays.asList(o.getPkValue(), o.getPkValue(), "zh_CN"), o, type, lang));
                }
                return table(keys, keys.get(0), type, lang, rows);
            }
            for (EntryProp entry : type.getEntries().values()) {
                Object entryAlias = type.getMeta().getJSONObject("entries").getJSONObject(entry.getName()).get("alias");
                if (!table.equalsIgnoreCase(String.valueOf(entryAlias))) {
                    continue;
                }
                List<String> keys = List.of("FID", "FENTRYID", "FSEQ");
                for (DynamicObject o : Store.all(number)) {
                    int seq = 1;
                    for (DynamicObject r : o.getDynamicObjectCollection(entry.getName())) {
                        rows.add(row(keys, Arrays.asList(o.getPkValue(), r.getPkValue(), seq++), r, entry.getItemType(), false));
                    }
                }
                return table(keys, "FENTRYID", entry.getItemType(), false, rows);
            }
        }
        return new Table(null, List.of(), Set.of(), List.of());
    }

    /** The field props of type that have a column in the table (only mtext ones in the _L table). */
    private static List<FieldProp> fields(MainEntityType type, boolean lang) {
        return type.getFields().values().stream().map(p -> (FieldProp) p)
                .filter(f -> !lang || "mtext".equals(f.getKind())).collect(Collectors.toList());
    }

    private static Table table(List<String> keys, String key, MainEntityType type, boolean lang,
                               List<Map<String, Object>> rows) {
        List<String> cols = new ArrayList<>(keys);
        fields(type, lang).forEach(f -> cols.add(f.getColumn()));
        Set<String> longCols = fields(type, lang).stream().filter(f -> "largetext".equals(f.getKind()))
                .map(FieldProp::getColumn).collect(Collectors.toSet());
        return new Table(key, cols, longCols, rows);
    }

    /** A row: the key columns with their values, then each field column with its stored value. */
    private static Map<String, Object> row(List<String> keys, List<Object> keyValues, DynamicObject o,
                                           MainEntityType type, boolean lang) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            row.put(keys.get(i), keyValues.get(i));
        }
        for (FieldProp f : fields(type, lang)) {
            Object v = o.get(f.getName());
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            v = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
            row.put(f.getColumn(), v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
        }
        return row;
    }

    /** The column type that fits the first value of col. */
    private static String sqlType(List<Map<String, Object>> rows, String col) {
        Object v = rows.stream().map(r -> r.get(col)).filter(x -> x != null).findFirst().orElse("");
        return v instanceof BigDecimal ? "DECIMAL(38,10)" : v instanceof Number ? "BIGINT"
                : v instanceof Timestamp ? "TIMESTAMP" : "VARCHAR";
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "{ts'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'}";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}

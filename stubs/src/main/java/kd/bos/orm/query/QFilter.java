/*
 * Stand-in for the host platform's query filter: "field op value", ANDed with others, evaluated for
 * real against data objects. Paths go through references and entries (an entry matches when any of
 * its rows does). Operators: = != <> > >= < <= in, not in, like, is null, is not null.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Filters are evaluated in memory against loaded objects instead of being turned into SQL, so null
 * and pattern handling follow the code below rather than the database.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The paths this filter reads, its own and those of the filters ANDed into it. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>(List.of(property));
        ands.forEach(f -> paths.addAll(f.properties()));
        return paths;
    }

    public boolean test(DynamicObject obj) {
        List<Object> values = new ArrayList<>();
        collect(obj, property, values);
        boolean hit;
        switch (cp) {
        case "is null":
            hit = values.stream().allMatch(v -> v == null || "".equals(v));
            break;
        case "is not null":
            hit = values.stream().anyMatch(v -> v != null && !"".equals(v));
            break;
        case "!=":
        case "<>":
            // A null field value passes != here, whereas SQL treats NULL <> x as unknown and drops
            // the row; an entry passes only when none of its rows equals the value.
            hit = values.stream().noneMatch(v -> equal(v, value));
            break;
        case "not in":
            hit = values.stream().noneMatch(v -> items().stream().anyMatch(x -> equal(v, x)));
            break;
        default:
            hit = values.stream().anyMatch(this::matches);
        }
        return hit && ands.stream().allMatch(f -> f.test(obj));
    }

    private boolean matches(Object v) {
        switch (cp) {
        case "=":
            return equal(v, value);
        case "in":
            return items().stream().anyMatch(x -> equal(v, x));
        case "like":
            // Only % becomes a wildcard and the rest of the value is read as a regex, unlike SQL
            // LIKE, where _ matches one character and other characters stand for themselves.
            return v != null && v.toString().matches(value.toString().replace("%", ".*"));
        default:
            int c = compare(v, value);
            return v != null && (cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0);
        }
    }

    private List<Object> items() {
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** Gathers the values at a path: through references, and through every row of an entry. */
    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof Collection) {
            ((Collection<?>) cur).forEach(row -> collect(row, path, out));
        } else if (path == null) {
            out.add(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
        } else if (cur instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) cur;
            int dot = path.indexOf('.');
            if (obj.containsKey(path) || dot < 0) {
                collect(obj.get(path), null, out);
            } else {
                collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null || b == null ? a == b : norm(a).equals(norm(b));
    }

    private static int compare(Object a, Object b) {
        String x = norm(a);
        String y = norm(b);
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    /** One text form per value: numbers plain, booleans 1/0, dates as milliseconds, references by key. */
    private static String norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        String text = String.valueOf(v);
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime());
            } catch (ParseException e) {
                return text;
            }
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text).stripTrailingZeros().toPlainString() : text;
    }

    @Override
    public String toString() {
        Object shown = value instanceof String ? "'" + value + "'"
                : cp.endsWith("in") ? "(" + items().stream().map(String::valueOf).collect(Collectors.joining(",")) + ")" : value;
        String text = property + " " + cp + (cp.endsWith("null") ? "" : " " + shown);
        return ands.stream().map(f -> " AND " + f).collect(Collectors.joining("", text, ""));
    }
}

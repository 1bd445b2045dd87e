// Stand-in for the platform's query filter, evaluated on the store's rows: a property path (dotted
// through references), an operator (= != in, not in, like, is not null) and a value, and-ed with others.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Evaluates itself in memory: a row matches when test passes and every and-ed filter matches. Both
 * sides are compared as normalized text, so 1, 1.0 and "1" are equal, and true or "true" becomes
 * "1". The like operator turns % into .* and _ into one character. A path ending in ".localeid"
 * checks whether the locale text map holds the value as a key. An unknown operator throws, and
 * matchAll lets null filters pass.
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
        return new QFilter[]{this};
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row));
    }

    public boolean matches(DynamicObject row) {
        return test(row) && ands.stream().allMatch(f -> f.matches(row));
    }

    private boolean test(DynamicObject row) {
        if (property.endsWith(".localeid")) {
            Object text = row.get(property.substring(0, property.length() - 9));
            boolean has = text instanceof Map && ((Map<?, ?>) text).containsKey(String.valueOf(value));
            return has == "=".equals(cp);
        }
        String actual = norm(row.get(property));
        switch (cp) {
            case "=":
                return actual != null && actual.equals(norm(value));
            case "!=":
            case "<>":
                return actual == null ? value != null : !actual.equals(norm(value));
            case "in":
                return actual != null && values().contains(actual);
            case "not in":
                return actual == null || !values().contains(actual);
            case "like":
                return actual != null && actual.matches(String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", "."));
            case "is not null":
                return actual != null;
            case "is null":
                return actual == null;
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private List<String> values() {
        List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> list.add(norm(v)));
        } else if (value instanceof Object[]) {
            Arrays.stream((Object[]) value).forEach(v -> list.add(norm(v)));
        } else {
            list.add(norm(value));
        }
        return list;
    }

    /** Values compared as text: references by id, texts in the current language, booleans as 1/0. */
    static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean || "true".equals(v) || "false".equals(v)) {
            return Boolean.parseBoolean(v.toString()) ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        List<String> and = new ArrayList<>();
        ands.forEach(f -> and.add(f.toSerializedString()));
        json.put("and", and);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        json.getJSONArray("and").forEach(f -> filter.and(fromSerializedString(f.toString())));
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}

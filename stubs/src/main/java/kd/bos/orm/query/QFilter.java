// Stand-in for the host platform's query filter: property, operator, value, chained with and/or, tested against store rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Holds one condition (property, operator, value) with and/or parts chained onto it, and in this
 * stub also checks them in memory against store rows through test. The of method splits the text
 * before each and/or, parses each piece with CONDITION and fills each ? from the parameters in
 * order. test reads the chain left to right with no precedence, so "a or b and c" acts as "(a or
 * b) and c". A dotted path through entry rows passes when any entry row matches. Two values
 * compare as decimals when both read as numbers and one is a Number. Otherwise they compare as
 * times when one is a Date, and as text in all other cases.
 */
public class QFilter implements Serializable {
    private static final Pattern CONDITION = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not\\s+in|in|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*",
            Pattern.CASE_INSENSITIVE);

    private String property;
    private final String cp;
    private Object value;
    private final Object originValue;
    private QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        this.originValue = value;
    }

    /** A filter from text like "flowruproc = ? and index > ?", each ? taking the next parameter. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter first = null;
        int next = 0;
        for (String part : parts) {
            String op = "and";
            String text = part.trim();
            Matcher lead = Pattern.compile("(?i)^(and|or)\\s+(.*)$").matcher(text);
            if (first != null && lead.matches()) {
                op = lead.group(1).toLowerCase(Locale.ROOT);
                text = lead.group(2);
            }
            Matcher m = CONDITION.matcher(text);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter not understood: " + expression);
            }
            String raw = m.group(3);
            Object v = null;
            if ("?".equals(raw)) {
                v = params[next++];
            } else if (!raw.isEmpty()) {
                v = raw.replaceAll("^'(.*)'$", "$1");
            }
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            if (first == null) {
                first = f;
            } else if ("or".equals(op)) {
                first.or(f);
            } else {
                first.and(f);
            }
        }
        return first;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(this, "and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(this, "or", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The value the filter was made with (before any __setValue). */
    public Object getOriginValue() {
        return originValue;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    /** The and/or parts chained to this filter; with children, also those chained to the parts. */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (withChildren) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** Stand-in member: whether the row passes this filter and its and/or chain, read left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.op) ? result || nest.filter.test(row) : result && nest.filter.test(row);
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        return values(row, property).stream().anyMatch(this::matches);
    }

    /** One value against the condition; through entry rows the row passes when any entry row does, as a join gives. */
    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=", "<>":
                return !same(v, value);
            case "not in":
                return items(value).stream().noneMatch(i -> same(v, i));
            case "is not null":
                return !isNull(v);
            case "in":
                return items(value).stream().anyMatch(i -> same(v, i));
            case "like":
                return like(v, value);
            case "is null":
                return isNull(v);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("operator not known: " + cp);
        }
    }

    /** The values at a dotted path; a path through entry rows gives one value per row. */
    private static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        Object v = row.get(path);
        int dot = path.indexOf('.');
        if (v == null && dot > 0 && row.get(path.substring(0, dot)) instanceof DynamicObjectCollection rows) {
            for (DynamicObject r : rows) {
                out.addAll(values(r, path.substring(dot + 1)));
            }
        }
        if (out.isEmpty()) {
            out.add(v);
        }
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject ref) {
            return plain(ref.getPkValue());
        }
        if (v instanceof ILocaleString s) {
            return s.getLocaleValue();
        }
        return v;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection<?> c) {
            return c;
        }
        if (value instanceof Object[] a) {
            return Arrays.asList(a);
        }
        if (value instanceof long[] a) {
            return Arrays.stream(a).boxed().toList();
        }
        if (value instanceof int[] a) {
            return Arrays.stream(a).boxed().toList();
        }
        return value == null ? List.of() : List.of(value);
    }

    private static boolean isNull(Object v) {
        v = plain(v);
        return v == null || v.toString().isEmpty();
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        String s = v.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long time(Object v) {
        if (v instanceof Date d) {
            return d.getTime();
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private static boolean like(Object v, Object pattern) {
        v = plain(v);
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return v.toString().matches("(?s)" + regex);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        nests.forEach(n -> sb.append(' ').append(n.op).append(" (").append(n.filter).append(')'));
        return sb.toString();
    }

    /** One and/or part of a filter chain. */
    public static class QFilterNest implements Serializable {
        private final QFilter owner;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter owner, String op, QFilter filter) {
            this.owner = owner;
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** How this part is chained to the filter: "and" or "or". */
        public String getOp() {
            return op;
        }

        /** Takes this part out of the filter it was chained to. */
        public void remove() {
            owner.nests.remove(this);
        }
    }
}

/*
 * Helpers for dynamic-object rows. resolve swaps an id held in a base-data field for the loaded
 * row. toId turns rows, numbers or numeric strings into a long id. filters drops null query
 * filters. sort orders rows by a "field [desc], ..." spec. toId is the common step that resolve
 * and the other utilities in this package use to read reference fields.
 */
package kd.opmc.epa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 动态对象引用工具：基础资料字段里放的是id时，换成库里的那一行，与ORM保存时的处理一致
 */
public final class DynamicObjectRefUtils {

    private DynamicObjectRefUtils() {
    }

    /**
     * 把字段中的id换成引用实体的数据行；id为0或空时清空字段，已是数据行时不变
     *
     * @param row       数据行
     * @param field     基础资料字段
     * @param refEntity 引用的实体编码
     */
    public static void resolve(DynamicObject row, String field, String refEntity) {
        Object value = row.get(field);
        if (value == null || value instanceof DynamicObject) {
            return;
        }
        long id = toId(value);
        if (id == 0L) {
            row.set(field, null);
            return;
        }
        // When no row exists for the id, a bare row holding only the id is set, so the field still
        // carries the reference.
        DynamicObject ref = new HRBaseServiceHelper(refEntity).loadSingle(id);
        if (ref == null) {
            ref = new DynamicObject(refEntity);
            ref.set("id", id);
        }
        row.set(field, ref);
    }

    /**
     * 数值或数字串转为id，其它值为0
     */
    public static long toId(Object value) {
        if (value instanceof DynamicObject) {
            // A row is reduced to its primary key, which is then converted by the same rules; for
            // example, a pk of "123" gives 123.
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // After trimming, only an optional minus sign followed by digits is accepted. For example,
        // " 42 " gives 42, while "4.2" and "abc" give 0. A digit string too long for a long makes
        // parseLong throw.
        if (value != null && value.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(value.toString().trim());
        }
        return 0L;
    }

    /**
     * 去掉空的过滤条件
     */
    public static QFilter[] filters(List<QFilter> filters) {
        List<QFilter> result = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            if (filter != null) {
                result.add(filter);
            }
        }
        return result.toArray(new QFilter[0]);
    }

    /**
     * 按排序串（如 "timetag.number desc,number"）排序
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject[] sort(DynamicObject[] rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        // The chain starts from a comparator that treats all rows as equal, so each part of the
        // spec acts as a tie-breaker after the parts before it.
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            // Null keys sort first in ascending order. For a "desc" part the whole comparator is
            // reversed, which also moves nulls last.
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        // A copy is sorted, so the caller's array keeps its order. An empty spec instead returns
        // the very same array.
        DynamicObject[] sorted = Arrays.copyOf(rows, rows.length);
        Arrays.sort(sorted, comparator);
        return sorted;
    }

    @SuppressWarnings("rawtypes")
    private static Comparable sortKey(DynamicObject row, String field) {
        Object value = row.get(field);
        // Numbers and dates compare by value. All other values compare as strings, so "10" sorts
        // before "9".
        if (value instanceof Number || value instanceof java.util.Date) {
            return (Comparable) value;
        }
        return row.getString(field);
    }
}

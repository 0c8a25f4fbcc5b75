package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 集合与字符串互转工具类
 */
public class HashSetToStringUtils {

    private HashSetToStringUtils() {
    }

    /**
     * Reads back a set that was cached in its toString form, e.g. "[A, B]" gives {A, B}. A null or
     * empty text, or "[]", gives an empty set, so callers can test contains without a null check.
     *
     * @param str 集合的toString文本
     * @return 集合
     */
    public static Set<String> getHashSet(String str) {
        Set<String> set = new HashSet<>();
        if (HRStringUtils.isEmpty(str)) {
            return set;
        }
        String content = str.trim();
        if (content.startsWith("[") && content.endsWith("]")) {
            content = content.substring(1, content.length() - 1);
        }
        if (content.isEmpty()) {
            return set;
        }
        set.addAll(Arrays.asList(content.split(", ")));
        return set;
    }
}

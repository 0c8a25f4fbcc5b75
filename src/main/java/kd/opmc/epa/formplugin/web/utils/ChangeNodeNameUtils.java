/*
 * Produces numbered node names of the form "name(n)" so that a node's name differs from the other
 * node names in the same list. checkNodeName accepts a name that equals the initial name, or that
 * is the initial name followed by a bracketed number. changeNodeName strips any numeric suffix
 * from the candidate, gathers the suffix numbers already used by names with the same base, and
 * returns the base with the next number. removeNum supplies the base-name comparison.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeNodeNameUtils {

    /**
     * Matches an optional minus sign, digits and an optional decimal part, so "2", "-1" and "1.5"
     * all count as numbers.
     */
    private static final Pattern IS_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private static final String LEFT_BRACKET = "(";

    private static final String RIGHT_BRACKET = ")";


    /**
     * 校验需要修改节点名称(确认时用)
     *
     * @param nodeName
     * @param initName
     * @return
     */
    public static boolean checkNodeName(String nodeName, String initName) {
        // The || binds looser than the && chain. "Review" with initial name "Review" passes by
        // equality, and "Review(2)" passes because the text between the last "(" and the final ")"
        // is "2".
        if (HRStringUtils.equals(nodeName, initName) ||
                nodeName.startsWith(initName) && nodeName.endsWith(RIGHT_BRACKET) && nodeName.contains(LEFT_BRACKET)
                        && IS_NUMBER.matcher(nodeName.substring(nodeName.lastIndexOf(LEFT_BRACKET) + 1, nodeName.length() - 1)).matches()) {
            return true;
        }
        return false;
    }


    /**
     * 节点名称按规则改名的逻辑
     *
     * @param nodeNames    节点名称集合
     * @param nodeName     需要校验的节点名称
     * @param initializing 是否是初始化
     * @return
     */
    public static String changeNodeName(List<String> nodeNames, String nodeName, boolean initializing) {
        //判断是否需要加序号
        if (HRStringUtils.isEmpty(nodeName)) {
            return null;
        }
        // Strips a trailing numeric suffix: "Review(3)" becomes "Review". A name such as "(3)"
        // keeps its full text, because the prefix left after stripping would be blank.
        if (nodeName.endsWith(RIGHT_BRACKET) && nodeName.contains(LEFT_BRACKET) && IS_NUMBER.matcher(nodeName.substring(nodeName.lastIndexOf(LEFT_BRACKET) + 1, nodeName.length() - 1)).matches()) {
            String substring = nodeName.substring(0, nodeName.lastIndexOf(LEFT_BRACKET));
            nodeName = StringUtils.isBlank(substring) ? nodeName : substring;
        }
        List<Integer> sum = new ArrayList<>(16);
        int i = 0;
        for (String name : nodeNames) {

            // removeNum cuts at the last "(" whatever follows it, so both "Review" and "Review(x)"
            // share the base "Review".
            if (!HRStringUtils.equals(removeNum(name), nodeName)) {
                continue;
            }
            int index = name.indexOf(nodeName);
            String seq;
            if (index == 0) {
                seq = name.substring(nodeName.length());
            } else {
                seq = name.substring(index);
            }
            String replace = seq.replace(RIGHT_BRACKET, "").replace(LEFT_BRACKET, "");
            // While initializing, i counts the names that exactly equal the base, because those
            // names have no suffix left once the brackets are removed.
            if (initializing && HRStringUtils.isEmpty(replace)) {
                i++;
            }
            if (name.endsWith(RIGHT_BRACKET) && IS_NUMBER.matcher(replace).matches()) {
                try {
                    // "1.5" passes IS_NUMBER but fails parseInt, so it is skipped and does not
                    // count toward the maximum.
                    sum.add(Integer.parseInt(replace));
                } catch (NumberFormatException e) {
                    // suffix is not an int sequence number, skip it
                }
            }
        }

        IntSummaryStatistics collect = sum.stream().collect(Collectors.summarizingInt(x -> x));
        // While initializing, a single unnumbered duplicate turns the new name into "Review(1)".
        // With no duplicate at all, the base is returned unchanged.
        if (initializing && 1 == i && 0 == sum.size()) {
            return nodeName + LEFT_BRACKET + '1' + RIGHT_BRACKET;
        } else if (0 == sum.size()) {
            if (initializing) {
                return nodeName;
            }
            // Outside initialization, a name whose base has no numbered match is always returned
            // with "(1)" appended.
            return nodeName + LEFT_BRACKET + '1' + RIGHT_BRACKET;

        }
        // The next number is one above the largest used. For ["Review(1)", "Review(4)"] the result
        // is "Review(5)". The statistics are only read here, where at least one number exists.
        Integer max = (int) collect.getMax() + 1;
        return nodeName + LEFT_BRACKET + max + RIGHT_BRACKET;
    }

    private static String removeNum(String name) {

        // A name without "(" is its own base.
        int index = name.lastIndexOf(LEFT_BRACKET);
        if (-1 == index) {
            return name;
        }
        return name.substring(0, name.lastIndexOf(LEFT_BRACKET));
    }

}

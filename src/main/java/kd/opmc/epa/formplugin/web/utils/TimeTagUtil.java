/*
 * Works out time tags (year, half, quarter or month periods) for assessment schemes. getCurTimeTag
 * builds a tag name from today's month and looks it up. The two range methods load a scheme's
 * start and end tags and years, then cut the cycle's full tag list down to the span the scheme
 * covers. compareYearAndTimeTag decides when the whole tag list is used instead of a cut range.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.pbs.business.application.service.timetag.TimeTagApplicationService;

/**
 * @description: 时间标签工具类
 */
public class TimeTagUtil {

    private static final TimeTagApplicationService TIME_TAG = TimeTagApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE =
            AssessSchemeApplicationService.getInstance();


    private TimeTagUtil() {

    }

    /**
     * 获取当前时间标签
     */
    public static DynamicObject getCurTimeTag(Long id, String name) {
        // A null or empty id gives null without a lookup.
        if (HRObjectUtils.isEmpty(id)) {
            return null;
        }
        // The tag name is built from the current month, for example month 8 gives "H2" for a half
        // year, "Q3" for a quarter and "M8" for a month.
        int month = HRDateTimeUtils.getMonth(new Date());
        StringBuilder sb = new StringBuilder();
        if ("Y".equals(name)) {
            sb.append('Y');
        } else if ("H".equals(name)) {
            sb.append('H').append((month - 1) / 6 + 1);
        } else if ("Q".equals(name)) {
            sb.append('Q').append((month - 1) / 3 + 1);
        } else {
            // Any name other than Y, H or Q is treated as monthly.
            sb.append('M').append(month);
        }
        return TIME_TAG.queryListByCycleTypeNName(id, sb.toString());
    }

    /**
     * 根据年份获取时间的区域
     */
    public static List<Long> getTimeTagRangeByYear(int curYear, Long schemeId) {

        //总的返回结果
        List<Long> res = new ArrayList<>(10);

        // 获取方案的基本数据
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryCycleInfoById(schemeId);
        //考核方案的最小时间周期类型
        long cycleType = scheme.getDynamicObject("cycletype").getLong("id");
        // 根据时间周期查询到时间周期下的所有时间标签
        DynamicObject[] cycleTags = TIME_TAG.queryListByCycleType(cycleType);

        //使用流的处理时间标签
        List<Long> allTagIds = Arrays.stream(cycleTags)
                .map(tag -> tag.getLong("id"))
                .sorted()
                .collect(Collectors.toList());

        //方案的起始年份
        Date startYear = scheme.getDate("startyear");
        //方案的结束年份
        Date endYear = scheme.getDate("endyear");
        //方案的起始月＼季度等
        long startTag = scheme.getDynamicObject("starttimetag").getLong("id");
        //方案的结束月＼季度等
        long endTag = scheme.getDynamicObject("endtimetag").getLong("id");

        // getTimeTagRangeByYear gives the tag ids of the scheme's cycle that fall in curYear. The
        // ids are sorted numerically, the start year begins at the start tag and the end year
        // stops at the end tag.
        int startYearInt = HRDateTimeUtils.getYear(startYear);
        // A scheme with no end year is treated as open-ended up to 2199.
        int endYearInt = 2199;
        if(endYear != null) {
            endYearInt = HRDateTimeUtils.getYear(endYear);
        }

        //起始月份的索引
        int starIdx = -1;
        //结束月份的索引
        int endIdx = -1;

        //首先找出起始月份和结束月份的索引
        for(int i = 0; i < allTagIds.size(); ++i) {
            // Indices are positions in the sorted id list; if a tag is not found its index stays
            // -1.
            if(startTag == allTagIds.get(i)){
                starIdx = i;
            }
            if(endTag == allTagIds.get(i)) {
                endIdx = i;
            }
        }


        for(int i = 0; i < allTagIds.size(); ++i) {
            // In the start year the loop jumps to starIdx on its first pass, so earlier tags are
            // skipped; with 12 ids and starIdx 3, ids 3 to 11 are added.
            if(i==0 && curYear == startYearInt) {
                i = starIdx;
            }
            res.add(allTagIds.get(i));
            //结束年份到达结束标签时停止
            if(curYear == endYearInt && i == endIdx) {
                // In the end year the loop stops after endIdx; if curYear is both the start and
                // end year, only starIdx through endIdx are returned.
                break;
            }
        }


        return res;
    }

    /**
     * 根据考核方案与时间标签周期获取处时间区间
     */
    public static List<DynamicObject> getTimeTagRange(Long schemeId, Long cycleType) {
        // getTimeTagRange returns tag objects of the given cycle that lie between the scheme's
        // start and end tags, or all of them when compareYearAndTimeTag says so.
        DynamicObject[] dys = TIME_TAG.queryListByCycleType(cycleType);
        List<DynamicObject> list = Arrays.stream(dys).collect(Collectors.toList());
        DynamicObject[] baseInfo = ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        // Only the first scheme row returned is used.
        boolean allTag = compareYearAndTimeTag(baseInfo[0]);
        if(allTag){
            return list;
        }
        Long startTag = baseInfo[0].getDynamicObject("starttimetag").getLong("id");
        Long endTag = baseInfo[0].getDynamicObject("endtimetag").getLong("id");
        // The list is doubled so that a range that wraps past the last tag can carry on into the
        // second copy; with monthly tags from 10 to 3, months 10 to 12 come from the first copy
        // and 1 to 3 from the second.
        List<DynamicObject> doubleList = Stream.of(list,list).flatMap(Collection::stream).collect(Collectors.toList());
        List<DynamicObject> resultList = new ArrayList<>(10);
        boolean ref = false;
        // Collecting starts at the first start-tag match and ends at the next end-tag match, so
        // the order of dys decides the range.
        for (DynamicObject obj : doubleList) {
            if (startTag.equals(obj.getLong("id"))) {
                ref = true;
            }
            if (ref) {
                resultList.add(obj);
            }
            if (ref && endTag.equals(obj.getLong("id"))) {
                break;
            }
        }

        // The result is sorted by its number string, so a wrapped range does not stay in cycle
        // order.
        resultList.sort(Comparator.comparing(obj->obj.getString("number")));
        return resultList;
    }
    /**
     * 判断是否按全部时间标签显示
     */
    private static boolean compareYearAndTimeTag(DynamicObject dy) {
        // 起始、结束年份
        Date startYear = dy.getDate("startyear");
        // A missing end year again counts as 2199.
        Date endYear = dy.getDate("endyear");
        int startYearInt = Integer.parseInt(HRDateTimeUtils.format(startYear,"yyyy"));
        int endYearInt = endYear == null ? 2199 : Integer.parseInt(HRDateTimeUtils.format(endYear,"yyyy"));
        int yearDiff = endYearInt - startYearInt;
        // 年的算法：
        // 1、年份相同，终止月大于等于起始月，显示起止区间月；
        // 2、年份相差1，终止月小于起始月，显示起止区间月；
        // 3、其它情况，按全年显示；
        String tagNum = dy.getDynamicObject("starttimetag").getString("number");
        // A start tag with this number always makes the whole tag list be used.
        if("101010_S".equals(tagNum)){
            return true;
        }
        // The first character of the tag name is dropped and the rest is parsed as a number, for
        // example "M10" gives 10; a non-numeric rest throws NumberFormatException.
        String startTag = dy.getDynamicObject("starttimetag").getString("name").substring(1);
        String endTag = dy.getDynamicObject("endtimetag").getString("name").substring(1);
        // tagDiff is start minus end, so a negative value means the end tag comes later.
        int tagDiff = Integer.parseInt(startTag) - Integer.parseInt(endTag);
        boolean b1 = tagDiff < 0 && yearDiff == 0;
        boolean b2 = tagDiff > 0 && yearDiff == 1;
        boolean b3 = tagDiff == 0 && yearDiff == 0;
        // Returns false, meaning a cut range, only in three cases. Start M3, end M9, same year:
        // tagDiff -6 and yearDiff 0. Start M10, end M3, one year apart: tagDiff 7 and yearDiff 1.
        // Equal tags in the same year. Any other case, such as years two apart, returns true.
        return !b1 && !b2 && !b3;
    }

}

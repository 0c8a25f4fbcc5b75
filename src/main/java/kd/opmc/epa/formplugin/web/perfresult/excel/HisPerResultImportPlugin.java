/*
 * Fills two derived fields on each row converted during a historical performance-result import: an
 * assessment period built from the row's year and period, and a reference to a performance file.
 * To find the file, it queries files by person number and name. It then narrows them in a fixed
 * order: organization and position, organization and job, organization alone, position alone, job
 * alone, and finally no match at all. The first non-empty group goes to getClosestDate, which keys
 * the candidates by their bsed date and lets HisPerResultUtils pick one date from the row's year
 * and period.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.formplugin.web.utils.permission.HisPerResultUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class HisPerResultImportPlugin implements HRImportPlugin {

    /**
     * Shared singleton used for every row to look up performance files by person number and name.
     */
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    private static final String PERSON_NUMBER = "personnumber";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ADMIN_ORG_NAME = "adminorgname";
    /**
     * The dotted paths read fields of referenced objects on the queried file rows, while
     * adminorgname, positionname and jobname are the import row's own columns.
     */
    private static final String ADMINORG_NAME = "adminorg.name";
    private static final String POSITION_NAME = "position.name";
    private static final String JOB_NAME = "job.name";
    private static final String ASSESS_PERIOD = "assessperiod";
    private static final String POSITIONNAME = "positionname";
    private static final String JOBNAME = "jobname";

    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {

        Map<String, DynamicObject[]> map = args.getDynamicObjects();
        // Only the entities stored under the "default" key are processed; if the import produced
        // none, nothing is changed.
        DynamicObject[] dynamicObjects = map.get("default");
        if (dynamicObjects == null) {
            return;
        }
        //设置绩效考核档案字段，年度+考核期间字段
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            // Each row is handled on its own; the period is written first, and the file lookup
            // reads the same year and period fields independently.
            this.setAssessPeriod(dynamicObject);
            this.setPerffile(dynamicObject);
        }
    }

    /**
     * 根据人员编号、姓名、时间，行政组织或岗位或职务的优先级，设置绩效考核档案
     *
     * @param dynamicObject
     */
    private void setPerffile(DynamicObject dynamicObject) {
        // A row whose file field already holds an object keeps it, so a file chosen in the import
        // sheet is not overwritten.
        if (dynamicObject.get("perffilef7") instanceof DynamicObject && !Objects.isNull(dynamicObject.getDynamicObject("perffilef7"))) {
            return;
        }
        String personNumber = dynamicObject.getString(PERSON_NUMBER);
        String personName = dynamicObject.getString("name");
        Date date = dynamicObject.getDate(YEAR);
        String period = dynamicObject.getString(PERIOD);
        String adminOrgName = dynamicObject.getString(ADMIN_ORG_NAME);
        String positionName = dynamicObject.getString(POSITIONNAME);
        String jobName = dynamicObject.getString(JOBNAME);
        // Candidates are the files matching both the person number and the name; with no
        // candidates the file field stays unset.
        DynamicObject[] dynamicObjects = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempNumberAndName(personNumber, personName);
        if (dynamicObjects.length <= 0) {
            return;
        }
        //获取人员档案同时匹配组织和岗位
        List<DynamicObject> orgAndPositionCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .filter(tmpDynamicObject -> !Objects.isNull(positionName) && HRStringUtils.equals(tmpDynamicObject.getString(POSITION_NAME), positionName)).collect(Collectors.toList());
        // Each tier filters all candidates afresh and runs only when every stricter tier found
        // nothing; a null import value makes its filter reject every file.
        if (!orgAndPositionCollect.isEmpty()) {
            this.getClosestDate(date, period, orgAndPositionCollect, dynamicObject);
            return;
        }
        //获取人员档案同时匹配组织和职务
        List<DynamicObject> orgAndJobCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .filter(tmpDynamicObject -> !Objects.isNull(jobName) && HRStringUtils.equals(tmpDynamicObject.getString(JOB_NAME), jobName)).collect(Collectors.toList());
        if (!orgAndJobCollect.isEmpty()) {
            this.getClosestDate(date, period, orgAndJobCollect, dynamicObject);
            return;
        }
        //获取人员档案只匹配组织
        List<DynamicObject> orgCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(adminOrgName) && HRStringUtils.equals(tmpDynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .collect(Collectors.toList());
        if (!orgCollect.isEmpty()) {
            this.getClosestDate(date, period, orgCollect, dynamicObject);
            return;
        }
        //获取人员档案只匹配岗位
        List<DynamicObject> positionCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(positionName) && HRStringUtils.equals(tmpDynamicObject.getString(POSITION_NAME), positionName))
                .collect(Collectors.toList());
        if (!positionCollect.isEmpty()) {
            this.getClosestDate(date, period, positionCollect, dynamicObject);
            return;
        }
        //获取人员档案只匹配职务
        List<DynamicObject> jobCollect = Stream.of(dynamicObjects).filter(tmpDynamicObject -> !Objects.isNull(jobName) && HRStringUtils.equals(tmpDynamicObject.getString(JOB_NAME), jobName))
                .collect(Collectors.toList());
        if (!jobCollect.isEmpty()) {
            this.getClosestDate(date, period, jobCollect, dynamicObject);
            return;
        }
        //获取人员档案不进行匹配
        List<DynamicObject> collect = Stream.of(dynamicObjects).collect(Collectors.toList());
        // With no organization, position or job match, every candidate for the person competes on
        // date alone.
        this.getClosestDate(date, period, collect, dynamicObject);
    }


    /**
     * 设置考核期间
     *
     * @param dynamicObject
     */
    private void setAssessPeriod(DynamicObject dynamicObject) {
        // The year column is a full date, but only its calendar year is used; this method needs a
        // non-null date because setTime reads it.
        Date date = dynamicObject.getDate(YEAR);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        String period = dynamicObject.getString(PERIOD);
        // The year and period are concatenated as text, so a date in 2023 with period "Q2" yields
        // "2023Q2".
        dynamicObject.set(ASSESS_PERIOD, year + period);
    }

    /**
     * Despite its parameter name, this receives whichever tier's list matched and writes the
     * chosen file back onto the import row.
     */
    private void getClosestDate(Date date, String period, List<DynamicObject> orgAndJobCollect, DynamicObject dynamicObject) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Files sharing the same bsed date collapse to the first one in list order, so duplicate
        // dates do not make toMap throw.
        Map<Date, DynamicObject> map = orgAndJobCollect.stream().collect(Collectors.toMap(tmpDynamicObject
                -> tmpDynamicObject.getDate("bsed"), tmpDynamicObject -> tmpDynamicObject, (first, second) -> first));
        Date closestDate = HisPerResultUtils.getClosestDateFromMap(year, period, map);
        // The field receives whatever the map holds for the returned date, which is null when that
        // date is not one of its keys.
        dynamicObject.set("perffilef7", map.get(closestDate));
    }
}

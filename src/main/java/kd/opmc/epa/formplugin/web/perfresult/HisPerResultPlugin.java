/*
 * Edit form for one historical performance result. It keeps assessperiod in step with the year and
 * period fields. When the user clicks the labelap label, it picks a performance file for the
 * person. setPerffile reads the person, period and post fields, loads that person's candidate
 * files, and narrows them through tiers in a fixed order: org with position, org with job, org
 * alone, position alone, job alone, then all files. The first tier that is not empty goes to
 * getClosestDate, which writes the chosen file's id into perffilef7. The click only reaches this
 * plugin after registerListener has added the listener.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.utils.permission.HisPerResultUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 历史绩效结果编辑插件，根据人员和任职信息智能匹配绩效档案
 */
public class HisPerResultPlugin extends HRDataBaseEdit {
    /**
     * A single service instance is shared by every form instance and is used only to look up files
     * by person number and name.
     */
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    /**
     * 智能匹配
     */
    private static final String LABELAP = "labelap";
    /**
     * Keys 108–114 are fields on this form. Keys 115–117 are dotted paths read from the returned
     * file records.
     */
    private static final String PERSON_NAME = "name";
    private static final String PERSON_NUMBER = "personnumber";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ADMIN_ORG_NAME = "adminorgname";
    private static final String POSITIONNAME = "positionname";
    private static final String JOBNAME = "jobname";
    private static final String ADMINORG_NAME = "adminorg.name";
    private static final String POSITION_NAME = "position.name";
    private static final String JOB_NAME = "job.name";
    private static final String ASSESS_PERIOD = "assessperiod";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听：点击智能匹配label按钮事件
        ((Label) this.getView().getControl(LABELAP))
                .addClickListener(this);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control decides whether matching runs.
        String key = ((Control) evt.getSource()).getKey();
        // 智能匹配
        if (HRStringUtils.equals(key, LABELAP)) {
            setPerffile();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // 监听年份、期间变化，赋值考核期间
        if (StringUtils.equals(YEAR, name) || StringUtils.equals(PERIOD, name)) {
            // Both values are read again after either one changes, so changing the year or the
            // period alone recomputes the result.
            Date date = getView().getModel().getDataEntity().getDate(YEAR);
            String period = getView().getModel().getDataEntity().getString(PERIOD);
            // assessperiod is written only when both values are set. The year is taken from the
            // date in the default time zone, and the period string is appended to it as text. For
            // example, a date in 2023 with period "01" gives "202301".
            if (!Objects.isNull(date) && !Objects.isNull(period)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                getView().getModel().setValue(ASSESS_PERIOD, year + period);
            }

        }
    }

    /**
     * 智能匹配绩效档案
     */
    private void setPerffile() {
        String personName = this.getModel().getDataEntity().getString(PERSON_NAME);
        String personNumber = this.getModel().getDataEntity().getString(PERSON_NUMBER);
        Date date = this.getModel().getDataEntity().getDate(YEAR);
        String period = this.getModel().getDataEntity().getString(PERIOD);
        String adminOrgName = this.getModel().getDataEntity().getString(ADMIN_ORG_NAME);
        String positionName = this.getModel().getDataEntity().getString(POSITIONNAME);
        String jobName = this.getModel().getDataEntity().getString(JOBNAME);

        // All four required values must be present. Otherwise an error notification is shown and
        // nothing is queried.
        if (StringUtils.isBlank(personName) || StringUtils.isBlank(personNumber) || StringUtils.isBlank(date) ||
                StringUtils.isBlank(period)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项后进行智能匹配。", "HisPerResultPlugin_0",
                    "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 根据人员编号和人员名称获取历史档案
        DynamicObject[] dynamicObjects = PERFFILE_ENTITY_SERVICE.queryPerffileByDepempNumberAndName(personNumber,
                personName);
        // When no file exists for the person, the method returns without a message and perffilef7
        // keeps its value.
        if (dynamicObjects.length <= 0) {
            return;
        }
        // 根据任职经历 “任职行政组织” 与 “岗位”
        List<DynamicObject> orgAndPositionCollect = Stream.of(dynamicObjects)
                .filter(dynamicObject -> !HRStringUtils.isBlank(adminOrgName)
                        && HRStringUtils.equals(dynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .filter(dynamicObject -> !HRStringUtils.isBlank(positionName)
                        && HRStringUtils.equals(dynamicObject.getString(POSITION_NAME), positionName))
                .collect(Collectors.toList());

        // The first tier that is not empty wins, and the later tiers are not computed. For
        // example, if the org matches but neither the position nor the job matches, tiers one and
        // two are empty and the org-only tier is used.
        if (!orgAndPositionCollect.isEmpty()) {
            getClosestDate(date, period, orgAndPositionCollect);
            return;
        }

        // 根据任职经历 “任职行政组织” 与 “职位”
        List<DynamicObject> orgAndJobCollect = Stream.of(dynamicObjects)
                .filter(dynamicObject -> !HRStringUtils.isBlank(adminOrgName)
                        && HRStringUtils.equals(dynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .filter(dynamicObject -> !HRStringUtils.isBlank(jobName) && HRStringUtils.equals(dynamicObject.getString(JOB_NAME), jobName))
                .collect(Collectors.toList());

        if (!orgAndJobCollect.isEmpty()) {
            getClosestDate(date, period, orgAndJobCollect);
            return;
        }

        // 根据任职经历 “任职行政组织”
        List<DynamicObject> orgCollect = Stream.of(dynamicObjects)
                .filter(dynamicObject -> !HRStringUtils.isBlank(adminOrgName)
                        && HRStringUtils.equals(dynamicObject.getString(ADMINORG_NAME), adminOrgName))
                .collect(Collectors.toList());

        if (!orgCollect.isEmpty()) {
            getClosestDate(date, period, orgCollect);
            return;
        }

        // 根据任职经历“岗位”
        List<DynamicObject> positionCollect = Stream.of(dynamicObjects)
                .filter(dynamicObject -> !HRStringUtils.isBlank(positionName)
                        && HRStringUtils.equals(dynamicObject.getString(POSITION_NAME), positionName))
                .collect(Collectors.toList());

        if (!positionCollect.isEmpty()) {
            getClosestDate(date, period, positionCollect);
            return;
        }

        // 根据任职经历“职位”
        List<DynamicObject> jobCollect = Stream.of(dynamicObjects)
                .filter(dynamicObject -> !HRStringUtils.isBlank(jobName)
                        && HRStringUtils.equals(dynamicObject.getString(JOB_NAME), jobName))
                .collect(Collectors.toList());

        if (!jobCollect.isEmpty()) {
            getClosestDate(date, period, jobCollect);
            return;
        }

        // 任职信息均未匹配时，从全部历史绩效档案中取日期最接近的
        List<DynamicObject> collect = Stream.of(dynamicObjects).collect(Collectors.toList());
        getClosestDate(date, period, collect);
    }

    /**
     * 智能匹配--获取最接近的日期 并进行赋值
     * @param date,年份
     * @param period, 期间
     * @param orgAndJobCollect, 对象列表
     */
    private void getClosestDate(Date date, String period, List<DynamicObject> orgAndJobCollect) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Records are keyed by their bsed date. When two records share a bsed, the merge keeps the
        // one that comes first in list order, so the later one cannot be chosen.
        Map<Date, DynamicObject> map = orgAndJobCollect.stream()
                .collect(Collectors.toMap(e -> e.getDate("bsed"), e -> e, (v1, v2) -> v1));

        // The helper receives the year and the period and returns one of the map's keys. That key
        // then selects the record whose id is written below.
        Date closestDate = HisPerResultUtils.getClosestDateFromMap(year, period, map);
        DynamicObject dynamicObject = map.get(closestDate);
        // Setting the F7 field by id loads the referenced performance file into the form.
        this.getView().getModel().setValue("perffilef7", dynamicObject.getLong("id"));
    }
}

/*
 * Drives a dialog where the user changes the cycle in which an assessment object takes part in a
 * scheme. The scheme is fetched by the "schemeId" custom parameter wherever it is needed. The
 * participation type decides the default year in the start-time field and that field's min/max,
 * and the time-tag picker is narrowed to tags for the year shown. Before an operation runs,
 * maintenance permission, manager item rights, the year range and, for confirm, the org/group
 * scope are checked in that order. After confirm, cycle strings for start and end are built,
 * handed to the parent view together with the type, and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.domain.scheme.enums.AssessObjectEnums;
import kd.opmc.epa.formplugin.web.utils.TimeTagUtil;
import kd.opmc.epa.formplugin.web.utils.permission.AssessObjectPermissionUtils;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * Implements BeforeF7SelectListener so the instance can register itself on the time-tag field and
 * filter its selection list.
 */
public class AssessObjectModifyCyclePlugin extends HRDataBaseEdit implements BeforeF7SelectListener{

    private static final Log LOGGER = LogFactory.getLog(AssessObjectModifyCyclePlugin.class);
    /**
     * Both services are static singletons shared by every instance of this plugin.
     */
    private static final AssessSchemeApplicationService ASSESS_SCHEME = AssessSchemeApplicationService.getInstance();
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService
        .getInstance();
    /**
     * Operation key checked in beforeDoOperation and afterDoOperation; the click listener below
     * registers the same literal.
     */
    private static final String CONFIRM = "confirm";
    private static final String PARTTYPE = "parttype";
    private static final String TIMETAG = "timetag";
    private static final String STARTTIME = "starttime";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Registering this plugin lets beforeF7Select restrict the tags offered in the picker.
        BasedataEdit control = (BasedataEdit)this.getView().getControl(TIMETAG);
        control.addBeforeF7SelectListener(this);
        addClickListeners(new String[] {"confirm"});
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName();
        // A new participation type recomputes the default year and its bounds, because the year
        // means the start or the end depending on the type.
        if (PARTTYPE.equals(fieldKey)) {
            setDefaultValue(getCurScheme());
        }else if (STARTTIME.equals(fieldKey)){
            //当选择开始时间年份时，清除时间单位
            this.getModel().setValue(TIMETAG,null);
        }
    }

    /**
     * Only the start-time and end-time types fill the year; the all and not-partake types leave
     * the field as it is.
     */
    private void setDefaultValue(DynamicObject scheme) {
        String partType = this.getModel().getDataEntity().getString(PARTTYPE);
        if (AssessObjectEnums.PARTAKE_START_TIME.getValue().equals(partType)) {
            setDefaultYear(scheme,"startyear");
        }
        if (AssessObjectEnums.PARTAKE_END_TIME.getValue().equals(partType)) {
            setDefaultYear(scheme,"endyear");
        }
    }

    /**
     * startOrEnd names the scheme date used when today's year is outside the scheme, e.g. a
     * 2020–2022 scheme with today in 2024 and the end-time type gets the scheme's endyear.
     */
    private void setDefaultYear(DynamicObject scheme,String startOrEnd) {
        try {
            int startYear = OpmcDateUtils.getYear(scheme.getDate("startyear"));
            //如果结束年为空则默认赋值为2199
            int endYear = 2199;
            if(scheme.getDate("endyear")!=null){
                endYear = OpmcDateUtils.getYear(scheme.getDate("endyear"));
            }
            int curYear = OpmcDateUtils.getYear(new Date());
            // Both ends are inclusive, so a year equal to the scheme's start or end year still
            // takes today's year.
            if (curYear >= startYear && curYear <= endYear) {
                // Today's date is formatted and then parsed back through the "yyyy" pattern; a
                // ParseException from this path is handled by the catch below.
                this.getModel().setValue(STARTTIME, HRDateTimeUtils.parseDate(HRDateTimeUtils.formatDate(new Date()), "yyyy"));
            }else {
                this.getModel().setValue(STARTTIME, scheme.getDate(startOrEnd));
            }
            // Bounds are applied in both branches, after the value is set.
            setYearMaxAndMin(scheme);
        } catch (ParseException ex) {
            // The parse failure is logged and shown as a notification rather than thrown, so the
            // dialog stays open.
            LOGGER.error("assess object format error !",ex);
            this.getView().showErrorNotification(ResManager.loadKDString("绩效考核方案评估对象日期格式错误，请联系管理员", "AssessObjectModifyCyclePlugin_0", "opmc-epa-formplugin"));
        }

    }

    /**
     * The minimum is always the scheme's start year; a maximum is set only when the scheme has an
     * end year, otherwise no upper bound is applied here.
     */
    private void setYearMaxAndMin(DynamicObject scheme) {
        DateEdit dateEdit = (DateEdit) this.getControl(STARTTIME);
        dateEdit.setMinDate(scheme.getDate("startyear"));
        if(scheme.getDate("endyear")!=null){
            dateEdit.setMaxDate(scheme.getDate("endyear"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String partType = (String) this.getModel().getValue(PARTTYPE);
        //校验是否有方案维护权限
        boolean permission = AssessObjectPermissionUtils.checkModifyCyclePermission(this.getView());
        if(!permission){
            args.setCancel(true);
            return;
        }
        //校验管理权限是否发生变更
        if (!checkItemPermission()) {
            this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectModifyCyclePlugin_1", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        DynamicObject scheme = getCurScheme();
        // A year outside the scheme cancels the operation but does not return, so on confirm the
        // org/group check below still runs.
        if (!validateModifyCycle(scheme)) {
            args.setCancel(true);
        }
        if (CONFIRM.equals(operateKey)) {
            boolean result=checkPermission();
            if(!result) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectModifyCyclePlugin_1", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
         }
    }

    /**
     * The "schemeId" custom parameter is cast to Long, so the opener must pass a Long; each call
     * queries the service again.
     */
    private DynamicObject getCurScheme() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        return ASSESS_SCHEME.queryCycleInfoById(schemeId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the confirm operation returns data; other operations leave the dialog open.
        if (CONFIRM.equals(operateKey)) {
            // Exactly one branch below matches a known type; all ends with both keys set, e.g.
            // start-time with year 2023 and a chosen tag named "H1" gives startTime "2023H1" and
            // the scheme's own end cycle.
            Map<String,Object> map = new HashMap<>(16);
            DynamicObject scheme = getCurScheme();
            String partType = (String) this.getModel().getValue(PARTTYPE);
            if (partType.equals(AssessObjectEnums.PARTAKE_ALL.getValue())) {
                map.put("startTime", getStartCycle(scheme,""));
                map.put("endTime", getEndCycle(scheme,""));
            }
            if (partType.equals(AssessObjectEnums.PARTAKE_START_TIME.getValue())) {
                map.put("startTime",getStartCycle(scheme,HRDateTimeUtils.format(this.getModel().getDataEntity().getDate(STARTTIME),"yyyy")));
                map.put("endTime", getEndCycle(scheme,""));
            }
            if (partType.equals(AssessObjectEnums.PARTAKE_END_TIME.getValue())) {
                map.put("startTime", getStartCycle(scheme,""));
                map.put("endTime", getEndCycle(scheme,HRDateTimeUtils.format(this.getModel().getDataEntity().getDate(STARTTIME),"yyyy")));
            }
            // Not taking part sends empty strings for both cycle keys.
            if (partType.equals(AssessObjectEnums.NOT_PARTAKE.getValue())) {
                map.put("startTime", "");
                map.put("endTime", "");
            }
            map.put(PARTTYPE, partType);
            // The map goes to the parent view before the dialog closes.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private String getStartCycle(DynamicObject scheme,String selectYear) {
        // Default tag is the scheme's starttimetag name, used when no year is given or no tag is
        // chosen on the form.
        String  timeTag =  scheme.getDynamicObject("starttimetag").getString("name");
        if(HRStringUtils.isEmpty(selectYear)){
            // An empty year means the scheme's own start year is used with the scheme's tag,
            // ignoring the form's tag.
            selectYear = HRDateTimeUtils.format(scheme.getDate("startyear"),"yyyy");
        }else {
            DynamicObject selectTimeTagDy = this.getModel().getDataEntity().getDynamicObject(TIMETAG);
            // With a given year, the form's chosen tag wins; a null selection falls back to the
            // scheme's tag.
            timeTag = selectTimeTagDy==null?timeTag:selectTimeTagDy.getString("name");
        }
        return selectYear + timeTag;
    }
    private String getEndCycle(DynamicObject scheme,String selectYear) {
        //未选择年份且方案结束年为空时返回空
        if(HRStringUtils.isEmpty(selectYear) && scheme.getDate("endyear")==null){
            return "";
        }
        // The scheme's endtimetag is read only after the early return, so a scheme without an end
        // year never needs it for an empty year.
        String timeTag =  scheme.getDynamicObject("endtimetag").getString("name");
        if(HRStringUtils.isEmpty(selectYear)){
            selectYear = HRDateTimeUtils.format(scheme.getDate("endyear"),"yyyy");
        }else {
            DynamicObject selectTimeTagDy = this.getModel().getDataEntity().getDynamicObject(TIMETAG);
            timeTag = selectTimeTagDy==null?timeTag:selectTimeTagDy.getString("name");
        }
        return selectYear + timeTag;
    }

    /**
     * Returns true without a check for the all and not-partake types; otherwise the form's year
     * must lie inclusively within the scheme's years, e.g. scheme 2021–2023 with year 2024 fails
     * and shows an error.
     */
    private boolean validateModifyCycle(DynamicObject scheme) {
        String partType = this.getModel().getDataEntity().getString(PARTTYPE);
        if(AssessObjectEnums.PARTAKE_ALL.getValue().equals(partType) || AssessObjectEnums.NOT_PARTAKE.getValue().equals(partType)){
            return true;
        }
        // A missing scheme end year is treated as 2199, matching setDefaultYear.
        int endYear = 2199;
        if(scheme.getDate("endyear")!=null){
            endYear = OpmcDateUtils.getYear(scheme.getDate("endyear"));
        }
        int startYear =OpmcDateUtils.getYear(scheme.getDate("startyear"));
        int curYear = OpmcDateUtils.getYear(this.getModel().getDataEntity().getDate(STARTTIME));
        if (curYear > endYear || curYear < startYear) {
            showValidateModifyCycle();
            return false;
        }
        return true;
    }

    private void showValidateModifyCycle() {
        this.getView().showErrorNotification(ResManager.loadKDString("年份须小于或等于考核计划的结束年份", "AssessObjectModifyCyclePlugin_2", "opmc-epa-formplugin"));
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the time-tag field is filtered; other pickers are untouched.
        String fileKey=evt.getProperty().getName();
        if(HRStringUtils.isNotEmpty(fileKey) && TIMETAG.equals(fileKey)){
            DynamicObject scheme = getCurScheme();
            // The year is read from the start-time field, which is why changing that field clears
            // the tag in propertyChanged.
            int curYear = OpmcDateUtils.getYear(this.getModel().getDataEntity().getDate(STARTTIME));
            List<Long> timeTagRangeByYear = TimeTagUtil.getTimeTagRangeByYear(curYear, scheme.getLong("id"));
            ListShowParameter showParameter =(ListShowParameter) evt.getFormShowParameter();
            // Adds an "id in" filter so the list shows only the tag ids TimeTagUtil returns for
            // this year and scheme.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",timeTagRangeByYear));
        }
    }
    /**
     * 校验是否有本次操作的数据管理权
     */
    private boolean checkPermission(){
        // The check applies only when the parent page cache holds an "epa_schememanagement" entry
        // containing that key.
        String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
              Object orgObj=this.getView().getFormShowParameter().getCustomParam("orgIds");
              Object groupObj=this.getView().getFormShowParameter().getCustomParam("groupIds");
              // The org and group parameters are serialized and reparsed as JSON so whatever
              // collection type the opener passed becomes a List of Long.
              String orgJson = JSON.toJSONString(orgObj);
              String groupJson = JSON.toJSONString(groupObj);
              List<Long> chooseOrgIds = JSONObject.parseArray(orgJson, Long.class);
              List<Long> chooseGroupIds = JSONObject.parseArray(groupJson, Long.class);
              DynamicObject manager=getManagerData();
              //如果为空则代表管理权限已经不存在
              if(!ObjectUtils.isEmpty(manager)){
                  // A true flag skips the matching scope check, meaning every org or group is
                  // allowed.
                  boolean isOrgCheck=manager.getBoolean("isorgcheck");
                  boolean isgrpCheck=manager.getBoolean("isgroupcheck");
                  // Both results start true so a skipped check cannot fail the result.
                  boolean orgPermiss=true;
                  boolean groupPermiss=true;
                  //组织范围标识为false时，校验所选组织均在管理组织内
                  if(!isOrgCheck){
                      DynamicObjectCollection orgs=manager.getDynamicObjectCollection("org");
                      // Each row of the multi-basedata collection contributes its fbasedataid_id;
                      // containsAll then requires every chosen id in it, e.g. managed [1,2] with
                      // chosen [2,3] fails, and an empty chosen list passes.
                      List<Long> orgIds=orgs.stream().map(obj->obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                      orgPermiss=orgIds.containsAll(chooseOrgIds);
                  }
                  //组别范围标识为false时，校验所选组别均在管理组别内
                  if(!isgrpCheck){
                      DynamicObjectCollection groups=manager.getDynamicObjectCollection("assessgroup");
                      List<Long> groupIds=groups.stream().map(obj->obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                      groupPermiss=groupIds.containsAll(chooseGroupIds);
                  }
                  return orgPermiss&&groupPermiss;
              }
              // No manager record for this scheme and user means the right no longer exists, so
              // the check fails.
              return false;
        }
        // Reached only when not opened from scheme management; that case passes.
        return true;
    }
    /**
     * 判断管理项是否有管理权
     */
    private boolean checkItemPermission(){
        // Uses the same parent-cache gate as checkPermission; outside scheme management it passes.
        String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
            DynamicObject manager=getManagerData();
            if(!ObjectUtils.isEmpty(manager)){
                String manageitems=manager.getString("manageitems");
                // The manager's manageitems string must contain "1"; a missing manager record
                // fails the check.
                return manageitems.contains("1");
            }
            return false;
        }
        return true;
    }
    private DynamicObject getManagerData() {
        // Looks up the assignment for the current scheme and the logged-in user; both permission
        // checks call this, each running its own query.
        Long schemeId=(Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId=RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }
}

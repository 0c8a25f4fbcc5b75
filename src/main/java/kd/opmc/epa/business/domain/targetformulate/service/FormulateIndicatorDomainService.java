/*
 * Manages the indicators behind evaluation objects' assessment tables. Each object's areaentry
 * rows point to area instances, and indicators belong to an instance through instanceid. Two
 * private helpers do the row work for every entry point: one deletes an instance's indicators by
 * preset flag, and one appends copies of another instance's indicators. Assigning a group replaces
 * preset indicators with group copies and may create instances and areaentry rows. Copying from a
 * historical object replaces non-preset indicators, and removing a group deletes preset ones. Rows
 * are saved and deleted one at a time as each step runs.
 */
package kd.opmc.epa.business.domain.targetformulate.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;

/**
 * 指标制定中评估对象考核表的指标：指标分组的预设指标、复制历史活动的指标。
 * <p>
 * 评估对象的考核表为其 areaentry 分录（areareg 区域、areaconf 区域配置、areains 区域实例id）；区域实例为
 * epa_genareainstance（常规指标区）或 epa_addsubareains（加减分项区），实例的指标为 epa_genareaindicator（instanceid 为实例id），
 * 来自指标分组的指标 ispreinstall 为 true，srcindicator 为分组中的原指标。指标分组（epa_indicatorgroup）的 indareaconfentry 分录给出区域及其实例。
 * </p>
 */
public class FormulateIndicatorDomainService {

    private static final FormulateIndicatorDomainService INSTANCE = new FormulateIndicatorDomainService();

    /** 常规指标区 */
    private static final long GEN_AREA = 1L;

    /** 加减分项区 */
    private static final long ADD_SUB_AREA = 2L;

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper("epa_genareaindicator");

    private FormulateIndicatorDomainService() {
    }

    public static FormulateIndicatorDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 已有指标的评估对象（考核表某区域实例下有指标）
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjIds) {
        Set<Long> have = new HashSet<>();
        // One existence query runs per evaluation object over all its instance ids. An object is
        // reported when any of its instances holds an indicator, preset or not.
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            if (indicatorHelper.isExists(new QFilter[]{new QFilter("instanceid", "in", instanceIds(evalObj))})) {
                have.add(evalObj.getLong("id"));
            }
        }
        return have;
    }

    /**
     * 为评估对象指定指标分组：对象的 indigroup 为该分组；分组每个区域在对象考核表中有（或新建）一个区域实例，
     * 其原有的预设指标换成分组该区域实例指标的副本（ispreinstall 为 true）
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indicatorGroup, DynamicObject[] evalObjs) {
        for (DynamicObject evalObj : evalObjs) {
            // Only the passed object's id is used. Changes go to the reloaded row, and the new
            // areaentry rows added by areaInstance are saved with indigroup once all group areas
            // are done.
            DynamicObject stored = evalObjHelper.queryOne(evalObj.getLong("id"));
            for (DynamicObject groupArea : indicatorGroup.getDynamicObjectCollection("indareaconfentry")) {
                long areaId = DynamicObjectRefUtils.toId(groupArea.get("area"));
                String instanceEntity = instanceEntity(areaId);
                long groupInstance = DynamicObjectRefUtils.toId(groupArea.get("areainstance"));
                // Areas other than the regular area (1) and the add/subtract area (2) are skipped,
                // as are group entries with no instance. The object's table stays untouched for
                // them.
                if (instanceEntity == null || groupInstance == 0L) {
                    continue;
                }
                long instance = areaInstance(stored, areaId, instanceEntity, groupInstance, groupArea.get("areaconf"));
                // Deleting before copying keeps the new copies from being removed. It also lets
                // copyIndicators number them after the non-preset indicators that remain.
                deleteIndicators(instance, true);
                copyIndicators(groupInstance, instance, true);
            }
            stored.set("indigroup", TargetFormulateDomainService.ref("epa_indicatorgroup", indicatorGroup.getLong("id")));
            evalObjHelper.saveOne(stored);
        }
    }

    /**
     * 删除评估对象来自指标分组的预设指标，并清空其指标分组
     */
    public void deletePreinstallIndicator(List<Long> evalObjIds) {
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            // Preset indicators are removed from every instance of the object, whatever group they
            // came from; non-preset indicators stay.
            for (Long instance : instanceIds(evalObj)) {
                deleteIndicators(instance, true);
            }
            evalObj.set("indigroup", null);
            evalObjHelper.saveOne(evalObj);
        }
    }

    /**
     * 把历史评估对象考核表的指标复制到评估对象考核表的同一区域：该区域原有的非预设指标换成副本。
     *
     * @return 对象考核表中没有、未能复制的历史区域（的区域行）
     */
    public List<DynamicObject> copyIndicators(DynamicObject hisEvalObj, DynamicObject evalObj) {
        List<DynamicObject> missing = new ArrayList<>();
        for (DynamicObject hisArea : hisEvalObj.getDynamicObjectCollection("areaentry")) {
            long areaId = DynamicObjectRefUtils.toId(hisArea.get("areareg"));
            DynamicObject area = findArea(evalObj, areaId);
            // Nothing is created here. An area the object lacks, or has without an instance, is
            // only reported back, and evalObj itself is not saved.
            if (area == null || area.getLong("areains") == 0L) {
                missing.add(hisArea);
                continue;
            }
            long instance = area.getLong("areains");
            // Non-preset indicators are replaced, while the target's preset indicators stay and
            // the copies follow them. Every history indicator, preset or not, is copied as
            // non-preset with no source indicator.
            deleteIndicators(instance, false);
            copyIndicators(hisArea.getLong("areains"), instance, false);
        }
        return missing;
    }

    /**
     * 评估对象考核表中该区域的实例；没有时按分组的实例复制一个并加一行考核表分录
     */
    private long areaInstance(DynamicObject evalObj, long areaId, String instanceEntity, long groupInstance, Object areaConf) {
        DynamicObject area = findArea(evalObj, areaId);
        // An existing instance is reused as it is, and the group instance is not copied again.
        if (area != null && area.getLong("areains") != 0L) {
            return area.getLong("areains");
        }
        HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(instanceEntity);
        DynamicObject source = instanceHelper.queryOne(groupInstance);
        // The new instance copies the group's instance row when it loads, or else starts empty.
        // Clearing id makes the save insert a new row, whose id is then read back.
        DynamicObject instance = source == null ? instanceHelper.generateEmptyDynamicObject() : source.copy();
        instance.set("id", null);
        instanceHelper.saveOne(instance);
        DynamicObjectCollection areas = evalObj.getDynamicObjectCollection("areaentry");
        // A row that exists without an instance is filled in place; otherwise a new row is
        // appended. The areaconf value is stored as a plain id, and the row stays in memory until
        // the caller saves the object.
        DynamicObject row = area != null ? area : new DynamicObject(areas.getDynamicObjectType());
        row.set("areareg", TargetFormulateDomainService.ref("epa_areareg", areaId));
        row.set("areaconf", DynamicObjectRefUtils.toId(areaConf));
        row.set("areains", instance.getLong("id"));
        if (area == null) {
            areas.add(row);
        }
        return instance.getLong("id");
    }

    private static DynamicObject findArea(DynamicObject evalObj, long areaId) {
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            if (DynamicObjectRefUtils.toId(area.get("areareg")) == areaId) {
                return area;
            }
        }
        return null;
    }

    private static List<Long> instanceIds(DynamicObject evalObj) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            if (area.getLong("areains") != 0L) {
                ids.add(area.getLong("areains"));
            }
        }
        return ids;
    }

    private static String instanceEntity(long areaId) {
        if (areaId == GEN_AREA) {
            return "epa_genareainstance";
        }
        return areaId == ADD_SUB_AREA ? "epa_addsubareains" : null;
    }

    /**
     * 删除实例下的预设指标（preinstall 为 true）或非预设指标
     */
    private void deleteIndicators(long instance, boolean preinstall) {
        for (DynamicObject indicator : indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", instance)})) {
            // Loads every indicator of the instance and deletes only those whose ispreinstall
            // equals preinstall, one row at a time.
            if (indicator.getBoolean("ispreinstall") == preinstall) {
                indicatorHelper.deleteOne(indicator.getLong("id"));
            }
        }
    }

    /**
     * 把一个实例的指标（按序号）复制到另一个实例，排在其已有指标之后；复制的指标 ispreinstall 取给定值，
     * 预设指标的 srcindicator 为原指标
     */
    private void copyIndicators(long fromInstance, long toInstance, boolean preinstall) {
        // Numbering continues after the rows the target already holds. With 2 left in the target
        // and source rows at entryseq 5, 1 and 3, the sorted copies get 3, 4 and 5.
        int seq = indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", toInstance)}).length;
        DynamicObject[] indicators = indicatorHelper.query(new QFilter[]{new QFilter("instanceid", "=", fromInstance)});
        Arrays.sort(indicators, Comparator.comparingInt(indicator -> indicator.getInt("entryseq")));
        for (DynamicObject indicator : indicators) {
            DynamicObject copy = indicator.copy();
            // Clearing id makes each save insert a new indicator instead of moving the source row.
            copy.set("id", null);
            copy.set("instanceid", toInstance);
            copy.set("entryseq", ++seq);
            copy.set("ispreinstall", preinstall);
            copy.set("srcindicator", preinstall ? indicator.getLong("id") : null);
            indicatorHelper.saveOne(copy);
        }
    }
}

/*
 * Drives the form that adds a manager to an assessment scheme. It limits the organisations, object
 * scopes and assessment groups that can be picked to those tied to the scheme. The scheme comes
 * from the parent view when a record is created, and beforeF7Select reads it back from the scheme
 * field, so that field has to be filled before any of the three lookups opens. Changing the object
 * scope drops chosen groups whose scope is no longer selected, and picking an HR person fills the
 * system user. After a property change, setBizChanged clears the three check flags and marks the
 * field mapped from the changed key as business-changed.
 */
package kd.opmc.epa.formplugin.web.scheme.assign;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

/**
 * One instance serves as the before-select listener for three lookups and the after-select
 * listener for two person fields; registerListener attaches it to each control.
 */
public class AssignManagerEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService.getInstance();
    /**
     * setBizChanged clears the business-changed mark on these flag properties after every handled
     * property change; they are the same keys as in PROKEY_F7.
     */
    private static List<String> PRO_KEYS = Stream.of("isorgcheck","isscopecheck","isgroupcheck").collect(Collectors.toList());

    /**
     * Maps each check flag to the base-data field it governs; setBizChanged looks up the changed
     * field key here, so a key outside these three gives null.
     */
    private final Map<String,String> PROKEY_F7 = ImmutableBiMap.<String,String>builder()
            .put("isorgcheck", "org")
            .put("isscopecheck", "objectscope")
            .put("isgroupcheck","assessgroup")
            .build();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The org, objectscope and assessgroup lookups get scheme-based filters in beforeF7Select,
        // while the two person fields are only hooked after selection.
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit scopeEdit = this.getView().getControl("objectscope");
        scopeEdit.addBeforeF7SelectListener(this);
        BasedataEdit groupEdit = this.getView().getControl("assessgroup");
        groupEdit.addBeforeF7SelectListener(this);
        BasedataEdit hrEdit = this.getView().getControl("hrperson");
        hrEdit.addAfterF7SelectListener(this);
        BasedataEdit sysEdit = this.getView().getControl("sysperson");
        sysEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        evt.getFormShowParameter().setCaption(ResManager.loadKDString("添加管理人员","AssignManagerEditPlugin_0", "opmc-epa-formplugin"));
    }

    /**
     * 新增时从父页面带入方案
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scheme id is a custom parameter of the parent view's show parameter; it is written
        // into the scheme field that beforeF7Select later reads.
        Object schemeId = this.getView().getParentView().getFormShowParameter().getCustomParam("schemeId");
        this.getModel().setValue("scheme",schemeId);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        BasedataEdit orgEdit = this.getView().getControl("org");
        BasedataEdit groupEdit = this.getView().getControl("assessgroup");
        BasedataEdit scopeEdit = this.getView().getControl("objectscope");
        // Marking the fields as mandatory after each data binding applies to both new and existing
        // records.
        orgEdit.setMustInput(true);
        groupEdit.setMustInput(true);
        scopeEdit.setMustInput(true);
    }

    /**
     * 人员类型或对象范围变化时处理关联字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        if("persontype".equals(fieldKey)) {
            // 清空值
            this.getModel().setValue("hrperson",null);
            this.getModel().setValue("sysperson",null);
        }else if ("objectscope".equals(fieldKey)) {
            if (this.getModel().getValue("objectscope") == null) {
                // With no scope left, the groups are cleared, because the assessgroup lookup is
                // filtered by the selected scopes.
                this.getModel().setValue("assessgroup",null);
            }else {
                //1.获取分组分配的分组
                DynamicObjectCollection groups = (DynamicObjectCollection) this.getModel().getValue("assessgroup");
                if (groups.isEmpty()) {
                    // Returning here also skips the setBizChanged call at the end of the method.
                    return;
                }
                DynamicObjectCollection newgroups = new DynamicObjectCollection();
                //2.获取选中的评分表需根据评分表查着分组进行过滤
                DynamicObject[] scopesOfGroup = ((DynamicObjectCollection)this.getModel().getValue("objectscope")).toArray(new DynamicObject[0]);
                List<Long> scopeIdsOfgroup =null;
                if (null != scopesOfGroup && scopesOfGroup.length > 0){
                    // Scope ids are read by property index 2 of each selected row, the same way as
                    // in beforeF7Select.
                    scopeIdsOfgroup = Arrays.stream(scopesOfGroup).map(obj -> obj.getLong(2)).collect(Collectors.toList());
                }
                if (null != scopeIdsOfgroup) {
                    for (DynamicObject group : groups) {
                        // A group is kept only if its own objectscope key is among the selected
                        // scopes: with scopes 10 and 20 selected, a group in scope 10 stays and
                        // one in scope 30 is dropped.
                        if (scopeIdsOfgroup.contains(group.getDynamicObject("fbasedataid").getDynamicObject("objectscope").getPkValue())) {
                            newgroups.add(group);
                        }
                    }
                }
                // If no group survives, the field is set to null rather than to an empty
                // collection.
                if (newgroups.size() > 0){
                    this.getModel().setValue("assessgroup",newgroups);
                }else {
                    this.getModel().setValue("assessgroup", null);
                }
            }
        }
        // Runs for every changed field except in the early return above.
        setBizChanged(fieldKey,this.getModel().getDataEntity());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        // 获取方案id
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
        Long schemeId = scheme.getLong("id");
        switch (fieldKey){
            case "org":
                //orgentryentity
                DynamicObject[] baseInfo = ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
                List<Long> orgIds = new ArrayList<>(10);
                if (!ObjectUtils.isEmpty(baseInfo)){
                    // Only the first returned scheme record's organisation entries are used.
                    DynamicObjectCollection orgs = baseInfo[0].getDynamicObjectCollection("orgentryentity");
                    for (DynamicObject dy:orgs){
                        long id = dy.getDynamicObject("orgbasedata").getLong("id");
                        // When an entry includes lower levels, the list from getAllOrgIds(id) is
                        // added instead of id alone.
                        if(dy.getBoolean("iscontainlower")){
                            List<Long> ids = ASSESS_SCHEME_APPLICATION_SERVICE.getAllOrgIds(id);
                            orgIds.addAll(ids);
                        }else{
                            orgIds.add(id);
                        }
                    }
                }
                QFilter orgFilter = new QFilter("id", "in", orgIds);
                beforeF7SelectEvent.getCustomQFilters().add(orgFilter);
                break;
            case "objectscope":
                // 依据方案带出的评分表
                DynamicObject[] scopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
                List<Long> scopeIds = null;
                if (!ObjectUtils.isEmpty(scopes)){
                    scopeIds = Arrays.stream(scopes).map(obj -> obj.getLong("id")).collect(Collectors.toList());
                }
                QFilter ruleFilter = new QFilter("id", "in", scopeIds);
                beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
                break;
            case "assessgroup":
                /*
                 * 根据方案id查询被考核组
                 * 条件1、分配的分组必须包含在方案下
                 */
                //1.获取分配方案的所有分组
                DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
                List<Long> groupIds = null;
                if (!ObjectUtils.isEmpty(groups)){
                    groupIds = Arrays.stream(groups).map(obj ->obj.getLong("id")).collect(Collectors.toList());
                }
                //2.获取选中的评分表需根据评分表查着分组进行过滤
                DynamicObject[] scopesOfGroup = ((DynamicObjectCollection)this.getModel().getValue("objectscope")).toArray(new DynamicObject[0]);
                List<Long> scopeIdsOfgroup =null;
                if (null != scopesOfGroup && scopesOfGroup.length > 0){
                    scopeIdsOfgroup = Arrays.stream(scopesOfGroup).map(obj -> obj.getLong(2)).collect(Collectors.toList());
                }
                // Both filters are added, so a group must belong to the scheme and, when scopes
                // are selected, lie in one of them; with no scope selected only the scheme filter
                // applies.
                QFilter groupFilter = new QFilter("id", "in", groupIds);
                if (null != scopeIdsOfgroup) {
                    QFilter objectscopeFilter = new QFilter("objectscope", "in", scopeIdsOfgroup);
                    beforeF7SelectEvent.getCustomQFilters().add(objectscopeFilter);
                }
                beforeF7SelectEvent.getCustomQFilters().add(groupFilter);
                break;
            default:
        }

    }


    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String fieldKey = ((Control) afterF7SelectEvent.getSource()).getKey();
        if("hrperson".equals(fieldKey)){
            // The picked person is read back from the data entity, which already holds the
            // selection when this event fires.
            DynamicObject hrPerson = this.getModel().getDataEntity().getDynamicObject("hrperson");
            if (hrPerson != null){
                DynamicObject person = hrPerson.getDynamicObject("person");
                if (person != null){
                    Long personId = person.getLong("id");
                    // The system user linked to the HR person is looked up and written to
                    // sysperson; only an hrperson pick does this.
                    Long sysId = ASSESS_SCHEME_APPLICATION_SERVICE.getUserIdByPersonInfo(personId);
                    this.getModel().setValue("sysperson",sysId);
                }
            }
        }


    }

    /**
     * 先将PRO_KEYS对应属性的业务变更标记全部置为false，
     * 再将fieldKey在PROKEY_F7中映射到的属性（基础资料还包括其_id属性）置为true。
     * @param fieldKey 变化的字段key
     * @param dataEntity 数据实体
     */
    public void setBizChanged(String fieldKey,DynamicObject dataEntity) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        // 获取所有实体属性
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // 遍历keys，全设为false
        for (String propKey : PRO_KEYS) {
            IDataEntityProperty property = properties.get(propKey);
            if (property != null) {
                // Each flag present on the entity is cleared first, so only the field mapped from
                // the latest change stays marked.
                dataEntityState.setBizChanged(property.getOrdinal(),false);
            }
        }
        // 根据fieldKey映射的属性f7Key，f7Key_id，全设为true
        String propKey = PROKEY_F7.get(fieldKey);
        IDataEntityProperty property = properties.get(propKey);
        if (property!=null) {
            dataEntityState.setBizChanged(property.getOrdinal(),true);
            if (property instanceof BasedataProp) {
                // A base-data property also has a companion property named with an _id suffix, and
                // it is marked as well so both carry the same flag.
                property = properties.get(propKey+"_id");
                // The _id property may be absent, in which case only the main property is marked.
                Optional.ofNullable(property).ifPresent(p-> dataEntityState.setBizChanged(p.getOrdinal(),true));
            }
        }
    }
}

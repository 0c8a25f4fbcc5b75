/*
 * Edits one reviewer role of a workflow node. The caller passes a NodeRoleBo as JSON in the
 * noderole parameter. beforeBindData parses it to fill the role type, the role name and one of the
 * name, position or admin-org fields, and also stores it as text in the noderole field. The
 * role-type picker is filtered by the flowType parameter, and choosing a role copies its name into
 * rolename. On confirm, the stored JSON is parsed again, updated from the form and returned to the
 * parent before the page closes.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

/**
 * @Description 评分细则复核配置--节点复核人配置Plugin
 */
public class RoleTypePlugin extends HRDataBaseEdit implements BeforeF7SelectListener{
    private static final String ROLE_TYPE = "roletype";
    private static final String ORG_TYPE = "orgtype";
    private static final String NAME = "name";
    private static final String SUPERIOR_TYPE = "superiortype";
    private static final String ISSAME_ORG = "issameorg";
    private static final String ADMIN_ORG = "adminorg";
    private static final String PROJECT_TEAM = "projectteam";
    private static final String POSITION = "position";
    private static final String CONFIRM = "confirm";
    private static final String NODE_ROLE = "noderole";

    private static final String EPA_ROLETYPE = "epa_roletype";
    private static final String ROLE_NAME = "rolename";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select add the process-type filter whenever the role-type
        // picker opens.
        BasedataEdit roletypeEdit = (BasedataEdit) this.getView().getControl(ROLE_TYPE);
        roletypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BasedataEdit adminOrg = this.getView().getControl(ADMIN_ORG);
        // The admin org field is made required, and the data-changed flag is reset so that values
        // set during binding do not count as user edits.
        adminOrg.setMustInput(true);
        this.getModel().setDataChanged(false);
        initTips();//初始化tips
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object nodeRole = parameter.getCustomParam(NODE_ROLE);
        if(!HRObjectUtils.isEmpty(nodeRole)){
            NodeRoleBo nodeRoleBo = JSONObject.parseObject(nodeRole.toString(), NodeRoleBo.class);
            initRoleType(nodeRoleBo);
            // confirmRoleData parses this field's text back into a NodeRoleBo, so the field holds
            // the node role the page was opened with.
            this.getModel().setValue(NODE_ROLE,nodeRoleBo.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Only the role-type field is handled here, and clearing it leaves rolename unchanged.
        if (fieldKey.equals(ROLE_TYPE) && null != this.getModel().getValue(ROLE_TYPE)){
            String roleName = ((DynamicObject) this.getModel().getValue(ROLE_TYPE)).getString(NAME);
            this.getModel().setValue(ROLE_NAME,roleName);
        }
    }

    private void initRoleType(NodeRoleBo nodeRoleBo) {
        Long roleType = nodeRoleBo.getRoleType();
        this.getModel().setValue(ROLE_TYPE,roleType);
        // A role name stored as the literal string "null" is shown as empty.
        this.getModel().setValue(ROLE_NAME,nodeRoleBo.getRoleName().equals("null")?"":nodeRoleBo.getRoleName());
        // secondF7 holds the id of the second selection, and the role type decides which field it
        // fills: name for APPOINTOR, position for APPOINT_POSITION and admin org for
        // APPOINT_DEPHEADER. Any other role type sets none of these fields.
        if (roleType.equals(RoleTypeConstants.APPOINTOR)){
            this.getModel().setValue(NAME,Long.valueOf(nodeRoleBo.getSecondF7()));
        }
        if (roleType.equals(RoleTypeConstants.APPOINT_POSITION)){
            this.getModel().setValue(POSITION,Long.valueOf(nodeRoleBo.getSecondF7()));
        }
        if (roleType.equals(RoleTypeConstants.APPOINT_DEPHEADER)){
            this.getModel().setValue(ADMIN_ORG,Long.valueOf(nodeRoleBo.getSecondF7()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (CONFIRM.equals(operateKey)){
            confirmRoleData();
        }
    }
    private void confirmRoleData() {
        // The original node role is rebuilt from the noderole field, so properties this page does
        // not edit are returned as they were received.
        NodeRoleBo nodeRole = JSONObject.parseObject(this.getModel().getValue(NODE_ROLE).toString(), NodeRoleBo.class);
        Long roleType = ((DynamicObject)this.getModel().getValue(ROLE_TYPE)).getLong("id");
        // The role name is read from the data entity, so a name typed by the user or copied in by
        // propertyChanged is kept.
        String roleName = this.getModel().getDataEntity().getString(ROLE_NAME);
        nodeRole.setRoleType(roleType);
        nodeRole.setRoleName(roleName);
        // secondF7 is replaced only when the matching field holds a value; otherwise the incoming
        // secondF7 stays.
        if (RoleTypeConstants.APPOINTOR.equals(roleType) && null != ((DynamicObject)this.getModel().getValue(NAME))){
            nodeRole.setSecondF7(((DynamicObject)this.getModel().getValue(NAME)).getLong("id"));
        }
        if (RoleTypeConstants.APPOINT_POSITION.equals(roleType) && null != ((DynamicObject)this.getModel().getValue(POSITION))){
            nodeRole.setSecondF7(((DynamicObject)this.getModel().getValue(POSITION)).getLong("id"));
        }
        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType) && null != ((DynamicObject)this.getModel().getValue(ADMIN_ORG))){
            nodeRole.setSecondF7(((DynamicObject)this.getModel().getValue(ADMIN_ORG)).getLong("id"));
        }
        // The parent receives the updated NodeRoleBo object itself, and then this page closes.
        this.getView().returnDataToParent(nodeRole);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case ROLE_TYPE:
                e.getCustomQFilters().add(getQFilterForRoleType());
                break;
            default:
                break;
        }
    }

    private QFilter getQFilterForRoleType() {
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
        QFilter qFilter = null;
        // Flow type "2" allows role types whose processtype contains B, and "1" allows those
        // containing A. Any other value yields a null filter.
        if (workflowType.equals("2")) {
            qFilter = new QFilter("processtype", "like", "%B%");
        } else if (workflowType.equals("1")) {
            qFilter = new QFilter("processtype", "like", "%A%");
        }
        return qFilter;
    }

    /**
     * Each form key with at least one configured tip gets a text tooltip built from the first
     * element of its set. Keys with an empty set are skipped.
     */
    protected void initTips() {
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId(EPA_ROLETYPE);
        tipsMap.forEach((key, value) -> {
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[]{})[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });
    }

}

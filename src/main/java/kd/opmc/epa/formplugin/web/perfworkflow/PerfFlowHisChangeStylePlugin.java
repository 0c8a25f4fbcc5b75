/*
 * Drives a dialog that lets the user choose how a performance workflow change is saved: as a new
 * version, or by editing the current temporary version. On creation it loads the temporary version
 * of the workflow given by "boid" into a one-row version entry. The entry is shown only for the
 * temporary-version style, and clicking a row opens that workflow in a view-only tab. On confirm
 * it returns the change style and workflow ids to the parent page, replacing tempVersionId with
 * the current workflow's id when a new version is chosen.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * 绩效工作流版本变更方式插件
 */
public class PerfFlowHisChangeStylePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /** 工作流服务 */
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    /** 版本分录标识 */
    private static final String VERSION_ENTRY = "versionentry";
    /** 工作流Id字段标识 */
    private static final String VERSION_ENTRY_ID = "entryid";
    /** 变更方式字段标识 */
    private static final String CHANGE_STYLE = "radiogroupfield";
    /** 新版本变更方式 */
    private static final String STYLE_NEW_VERSION = "1";
    /** 修改临时版本变更方式 */
    private static final String STYLE_MODIFY_TEMP_VERSION = "2";
    /** 确认按钮标识 */
    private static final String OP_CONFIRM = "confirm";
    /** 工作流PageId缓存Key前缀 */
    private static final String WORK_FLOW_PAGE_ID = "workFlowPageId";

    /**
     * Subscribes this plugin to the version entry's hyperlink clicks, so hyperLinkClick receives
     * the clicked row index.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getView().getControl(VERSION_ENTRY);
        entry.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // The "boid" parameter is required because it is unboxed straight to long; a temporary
        // version found for it becomes the entry's only row.
        long flowBoId = (long) this.getView().getFormShowParameter().getCustomParam("boid");
        //查询绩效工作流当前临时版本数据
        DynamicObject tempVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowBoId);
        if(tempVersion != null){
            getModel().batchCreateNewEntryRow(VERSION_ENTRY,1);
            // Row 0 stores the workflow id itself, which hyperLinkClick and the confirm handler
            // later read back from this column.
            getModel().setValue(VERSION_ENTRY_ID, flowBoId, 0);
            //临时版本无历史版本号时，取当前工作流历史版本最大值加一
            String version = HRStringUtils.isEmpty((String) tempVersion.get("hisversion")) ? getMaxVersion(flowBoId) : (String)tempVersion.get("hisversion");
            getModel().setValue("version", version, 0);
            getModel().setValue("name", tempVersion.get("name"), 0);
            getModel().setValue("modifier", tempVersion.get("modifier"), 0);
            getModel().setValue("modifytime", tempVersion.get("modifytime"), 0);
            getModel().setValue("datastatus", tempVersion.get("datastatus"), 0);
        }
    }

    /**
     * Falls back to V0001 when the workflow has no version record or no history version text.
     */
    private String getMaxVersion(long flowId) {
        DynamicObject workflowVersion = WORK_FLOW_APPLICATION_SERVICE.getWorkflowVersion(flowId);
        String flowVersion = "V0001";
        if (!HRObjectUtils.isEmpty(workflowVersion)){
            String version = workflowVersion.getString("hisversion");
            if(HRStringUtils.isNotEmpty(version)){
                DecimalFormat decimalFormat = new DecimalFormat("0000");
                // The text after the V is incremented and padded to four digits, so V0009 becomes
                // V0010; a value past 9999 keeps all its digits.
                flowVersion = "V" + decimalFormat.format((Integer.parseInt(version.split("V")[1]) + 1));
            }
        }
        return flowVersion;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if(HRStringUtils.equals(CHANGE_STYLE,key)){
            // Only the first change is read; style 1 hides the version entry, and any other value,
            // including none, shows it.
            String style = (String) args.getChangeSet()[0].getNewValue();
            if(HRStringUtils.equals(style,STYLE_NEW_VERSION)){
                this.getView().setVisible(false,VERSION_ENTRY);
            }else{
                this.getView().setVisible(true,VERSION_ENTRY);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        // The clicked row's workflow id is unboxed to long, so the cell must hold a value.
        long pkId = (long) getModel().getValue(VERSION_ENTRY_ID,rowIndex);
        showFlowItem(pkId);
    }

    /** 功能说明 打开查看页面展示工作流详情
     * @param flowId 工作流Id
     */
    private void showFlowItem(long flowId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // The page id for each workflow id is stored once in the parent view's cache, so later
        // opens of the same workflow reuse the first page id instead of the one generated here.
        if (HRStringUtils.isEmpty(this.getView().getParentView().getPageCache().get(WORK_FLOW_PAGE_ID + flowId))) {
            this.getView().getParentView().getPageCache().put(WORK_FLOW_PAGE_ID + flowId, baseShowParameter.getPageId());
        }
        baseShowParameter.setPkId(flowId);
        baseShowParameter.setPageId(this.getView().getParentView().getPageCache().get(WORK_FLOW_PAGE_ID + flowId));
        //关联vid作为父Id标识当前明细标识
        long vid = (long) this.getView().getFormShowParameter().getCustomParam("vid");
        String flowType = (String)this.getView().getFormShowParameter().getCustomParam("flowType");
        baseShowParameter.setCustomParam("vid", vid);
        baseShowParameter.setCustomParam("assessruleid",this.getView().getFormShowParameter().getCustomParam("assessruleid"));
        baseShowParameter.setCustomParam("tipRef", Boolean.TRUE);
        baseShowParameter.setCustomParam("flowType", flowType);
        //展示页面
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        //操作标识
        String operateKey = op.getOperateKey();
        // Only the confirm operation builds return data; other operations pass through untouched.
        if(HRStringUtils.equals(operateKey,OP_CONFIRM)){
            String changeStyle = (String) getModel().getValue(CHANGE_STYLE);
            //返回工作流Id用于传值到父页面刷新版本
            Map<String,Object> map = Maps.newHashMapWithExpectedSize(2);
            //获取工作流Id当前焦点行工作流ID
            int focusRowIndex = getModel().getEntryCurrentRowIndex(VERSION_ENTRY);
            long flowId = (long) getModel().getValue(VERSION_ENTRY_ID,focusRowIndex);
            map.put("tempVersionId",flowId);
            map.put("flowid",flowId);
            if(HRStringUtils.equals(changeStyle,STYLE_NEW_VERSION)){
                // For a new version, tempVersionId is replaced by the current workflow's id when
                // one exists; otherwise it stays the original workflow id.
                DynamicObject currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                if(null != currentVersion){
                    map.put("tempVersionId",currentVersion.getLong("id"));
                }
                map.put(CHANGE_STYLE,STYLE_NEW_VERSION);
                this.getView().returnDataToParent(map);
            }else{
                //直接修改临时版本时，返回变更方式及原始工作流Id给父页面
                map.put(CHANGE_STYLE,STYLE_MODIFY_TEMP_VERSION);
                this.getView().returnDataToParent(map);
            }
        }
    }
}

/*
 * Builds a grid of proposed assessment execution schemes for one assessment scheme and saves the
 * rows the user completes. When the form binds, and again whenever the object-scope combo changes,
 * the rows are rebuilt. For each selected scope, the scheme's period configuration gives year,
 * half, quarter and month time tags, tags that already have execution schemes are skipped, and
 * each new row gets a code-rule number. The "batchsave" operation checks permission, an empty grid
 * and duplicate names before it runs. Afterwards, under a mutex keyed by the scheme id, the rows
 * that have a workflow become execution-scheme records plus dynamic permission configs, both saved
 * in one transaction. Every step reads the form's custom parameters "schemeId", "org", "adminorg"
 * and "objectscope", which the caller must supply.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IUpdatePermissionSettingService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * Acts as the form plugin and also as the F7 listener for the combo, for the row and batch
 * workflow and assess-form fields, and as the grid's row-click listener. All of these are
 * registered in registerListener.
 */
public class ExecuteSchemeBatchAddPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(ExecuteSchemeBatchAddPlugin.class);
    /**
     * 考核执行方案应用服务
     */
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    /**
     * 考核计划应用服务
     */
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    /**
     * 参考对象应用服务
     */
    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();
    /**
     * 周期类型编码
     */
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";

    /**
     * 评估表单
     */
    private static final String ASSESS_FORM = "assess_form";
    /**
     * 绩效流程
     */
    private static final String WORKFLOW_FORM = "workflow_form";
    /**
     * Sub-tags that buildHTreeNode, buildQTreeNode and buildMTreeNode expand into one tree node
     * each. A tag that has no existing execution scheme becomes a placeholder node carrying the
     * tag as its id.
     */
    private static final String[] TIME_TAG_H = {"H1", "H2"};
    private static final String[] TIME_TAG_Q = {"Q1", "Q2", "Q3", "Q4"};
    private static final String[] TIME_TAG_M = {"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12"};

    /**
     * Fixes the display order of generated rows in sort(): each quarter follows its third month,
     * each half follows its quarter, and "Y" comes last. afterDoOperation also stores a tag's
     * position here as the record's "index", for example "Q1" gives 3 and "Y" gives 18.
     */
    private static final String[] TIME_TAG_ALL = {"M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y"};

    /**
     * Property paths used to filter execution schemes by object scope and by owning scheme.
     */
    public static final String ASSESSSCOPE_ID = "assessscope.id";
    public static final String SCHEME_ID = "scheme.id";

    private static final String OBJECTSCOPECOMBO = "objectscopecombo";

    /**
     * 已评估、已汇总
     */

    public static final  String  EVAL_DATA = "10";
    public static final String SUM_DATA ="20";
    private static final String EPA_EXCUTESCHEME = "epa_executescheme";

    private static Long EVA_NODE = 4L;
    private static Long SUM_NODE = 5L;

    /**
     * Translates a period-configuration cycle-type number into the tag family letter that
     * buildParentMap stores as a key and buildAllTreeNode dispatches on. A cycle-type number that
     * is not listed here gives a null key, which the TreeMap in bulidSalaryTypeTree rejects with a
     * NullPointerException.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
        .put("1010_S", "Y")
        .put("1020_S", "H")
        .put("1030_S", "Q")
        .put("1040_S", "M")
        .build();

    /**
     * 注入动态权限修改后置接口
     */
    private static final IUpdatePermissionSettingService UPDATE_PERMISSION_SETTING_SERVICE = IUpdatePermissionSettingService.getInstance();

    /**
     * 增加前置插件动态权限业务处理接口
     */
    private static final IDynPermissionExtProcessService DYN_PERMISSION_EXT_PROCESS_SERVICE = IDynPermissionExtProcessService.getInstance();

    /**
     * The object-scope combo must be filled before addBatchList runs, because dealWithSetter
     * builds the rows from the combo's value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long assessscope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        MulBasedataEdit edit = (MulBasedataEdit) this.getControl(OBJECTSCOPECOMBO);
        DynamicObjectCollection newScopes = new DynamicObjectCollection();
        // A non-null, non-zero "objectscope" parameter pins the combo to that single scope and
        // locks it. Otherwise the combo is preloaded with every scope of the scheme.
        if (assessscope != null && Long.compare(0, assessscope) != 0) {
            // 考核计划传入的参考对象过滤
            DynamicObject objectScope = OBJECT_SCOPE_APPLICATION_SERVICE.queryOne(assessscope);
            newScopes.add(objectScope);
            this.getView().setEnable(Boolean.FALSE, OBJECTSCOPECOMBO);
            this.getModel().setValue(OBJECTSCOPECOMBO, newScopes);
        } else {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            // 查询当前方案下，所有的参考对象，供参考过滤
            DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            // Passes bare scope ids as an array; the model resolves them into the multi-base-data
            // value.
            List<Long> list = Arrays.stream(objectScopes).map(item -> item.getLong("id")).collect(Collectors.toList());
            this.getModel().setValue(OBJECTSCOPECOMBO, list.toArray());
        }
        addBatchList();
        // 评估表单必填
        BasedataEdit assessformEdit = (BasedataEdit) this.getControl("assessform");
        // Makes the per-row assess-form column mandatory. afterDoOperation applies its own
        // stricter rule, which depends on the workflow chosen for each row.
        assessformEdit.setMustInput(true);
        this.getView().updateView(OBJECTSCOPECOMBO);
    }

    /**
     * Handles three operation keys. "batchsave" is validated here before it runs. The two
     * "donothing_" keys open the batch picker fields, and propertyChanged later copies the picked
     * value into the selected rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");

        // The permission check comes first. A missing permission cancels the save before any row
        // is examined.
        if ("batchsave".equals(key)) {
            // 考核计划执行方案生成操作权限控制
            boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), EPA_EXCUTESCHEME, "47156aff000000ac");
            if(!hasPermission){
                String noPermissionTip = ResManager.loadKDString("无“考核计划执行方案”的“新增”权限，请联系管理员。","ExecuteSchemeBatchAddPlugin_0", "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(noPermissionTip);
                args.setCancel(Boolean.TRUE);
            }else{
                // 生成的考核计划执行方案不能有重复的
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("schemeentry");
                // An empty grid cancels the save and also sends "batchsave" back to the parent
                // view.
                if (entryEntity.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("暂无可生成的数据。", "ExecuteSchemeBatchAddPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(Boolean.TRUE);
                    this.getView().returnDataToParent("batchsave");
                }else{
                    // 表格内是否有重名
                    checkEntryRepeat(args, entryEntity);
                    // 是否与已有数据重名
                    checkDataRepeat(args, entryEntity);
                }
            }
        }

        IFormView view = this.getView();
        // Clicking the hidden batch field opens its F7. The chosen value lands in propertyChanged,
        // which writes it into every selected row. Without selected rows, checkselect cancels and
        // no F7 opens.
        if (("donothing_setassessform").equals(key)) {
            if (checkselect(args)) {
                return;
            } else {
                BasedataEdit baseData = (BasedataEdit) view.getControl(ASSESS_FORM);
                baseData.addBeforeF7SelectListener(this);
                baseData.click();
            }
        }

        if (("donothing_setworkflow").equals(key)) {
            if (checkselect(args)) {
                return;
            } else {
                 BasedataEdit baseData = (BasedataEdit) view.getControl(WORKFLOW_FORM);
                 baseData.addBeforeF7SelectListener(this::beforeF7Select);
                 baseData.click();
            }
        }
    }

    // 校验是否选中了行
    private boolean checkselect(BeforeDoOperationEventArgs args) {
        // Returns true and cancels the operation when no grid row is selected, so callers stop on
        // a true result.
        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            // 表格选中提示
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExecuteSchemeBatchAddPlugin_2", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 考核流程赋值
     * @param itemData
     */
    private void setWorkFlowValue(DynamicObject itemData) {
        // Writes the same workflow object into the "perfworkflow" cell of each currently selected
        // grid row. With no selection nothing changes.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("perfworkflow", itemData, selectRow);
        }
    }

    /**
     * 评估表单赋值
     * @param itemData
     */
    private void setAssessFormValue(DynamicObject itemData) {
        // Same as setWorkFlowValue, but for the row "assessform" cell.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("assessform", itemData, selectRow);
        }
    }

    /**
     * Runs after "batchsave" whether or not it succeeded. The lock is acquired before the success
     * check, and the finally block releases it on every path.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作结果
        OperationResult operationResult = args.getOperationResult();
        // 获取操作标识
        String key = args.getOperateKey();
        if ("batchsave".equals(key)) {
            // 保存成功,关闭当前界面
            boolean success = operationResult.isSuccess();
            Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");

            // Loads only the generation-rule fields that are copied into rows whose time tag
            // matches the scheme's own mpsoptimetag.
            DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mpsoptimetag,mprule,isgenextmpsop,mpgenway,isneedmpgenway,mpsopcategory",schemeId);
            DataMutex dataMutex = DataMutex.create();
            // One lock per scheme: for scheme id 1001 the key is "1001BATCHSAVE". This stops two
            // concurrent batch saves for the same scheme.
            String lockKey = String.valueOf(schemeId) + "BATCHSAVE";
            try {
                // 尝试获取互斥锁
                MutexLockInfo mutexLockInfo = new MutexLockInfo();
                mutexLockInfo.setDataObjId(lockKey);
                mutexLockInfo.setEntityNumber("epa_scheme");
                mutexLockInfo.setOperationKey("modify");
                mutexLockInfo.setStrict(true);
                mutexLockInfo.setCallSource("default");

                // With strict locking, require returns false when another holder has the key. The
                // user is then told on the parent view and nothing is generated.
                boolean require = dataMutex.require(mutexLockInfo);
                if (!require) {
                    // 未获取到锁，提示资源正在生成
                    String lockMsg = String.format(ResManager.loadKDString("考核执行计划正在生成中，请稍后重试。", "ExecuteSchemeBatchAddPlugin_3", "opmc-epa-formplugin", new Object[0]));
                    this.getView().getParentView().showErrorNotification(lockMsg);
                    return;
                }
                if (success) {
                    // 拿到当前生成的执行方案信息，保存后，返回主方案界面
                    DynamicObjectCollection entryEntity = new DynamicObjectCollection();
                    entryEntity = this.getModel().getEntryEntity("schemeentry");

                    DynamicObjectCollection cols = new DynamicObjectCollection();

                    DynamicObjectCollection permissionSettings = new DynamicObjectCollection();
                    // 定义一个动态权限配置VO列表
                    List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList = new ArrayList<>(entryEntity.size());

                    List<String> timaTaglist = Arrays.stream(TIME_TAG_ALL).collect(Collectors.toList());
                    // Each row that has a workflow becomes one new execution-scheme object in
                    // cols. Rows without a workflow are skipped and are not counted in "success".
                    for (DynamicObject obj : entryEntity) {

                        // 判断考核流程是否为空,为空的话不生成
                        if (null == obj.getDynamicObject("perfworkflow")) {
                            continue;
                        }
                        DynamicObject emptyObj = EXECUTE_SCHEME_APPLICATION_SERVICE.generateEmpty();
                        DynamicObject perfWorkFlow = obj.getDynamicObject("perfworkflow");

                        emptyObj.set("scheme", schemeId);
                        emptyObj.set("number", obj.getString("number"));
                        emptyObj.set("name", obj.getString("name"));
                        // timetag, objectscope, org and adminorg must be filled on every row that
                        // has a workflow; dealWithSetter fills them when it builds the row.
                        emptyObj.set("timetag", obj.getDynamicObject("timetag").getLong("id"));
                        emptyObj.set("assessscope", obj.getDynamicObject("objectscope").getLong("id"));
                        emptyObj.set("perfworkflow", obj.getDynamicObject("perfworkflow").getLong("id"));
                        emptyObj.set("creator", RequestContext.get().getCurrUserId());
                        emptyObj.set("org", obj.getDynamicObject("org").getLong("id"));
                        emptyObj.set("adminorg", obj.getDynamicObject("adminorg").getLong("id"));

                        // 流程中显示了节点1时，评估表单必填
                        DynamicObjectCollection entryentities = perfWorkFlow.getDynamicObjectCollection("entryentity");
                        // A shown node with id 1 anywhere in the workflow's entries makes the
                        // assess form mandatory for that row.
                        List<Long> nodes = entryentities.stream().filter(node -> node.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());
                        List<DynamicObject> entryList = entryentities.stream().filter(data -> data.getBoolean("isshow") && data.getLong("node.id") == 1).collect(Collectors.toList());
                        Boolean mustInput = entryList.size() > 0;

                        // 评估表单
                        if (mustInput) {
                            // Returning here abandons the whole batch. cols is saved only after
                            // the loop, so none of the rows is written.
                            if (obj.getDynamicObject("assessform") == null) {
                                // {0} is the one-based position of the row in the grid.
                                // Rows skipped for lacking a workflow are counted too.
                                String tipName = ResManager.loadKDString("请正确填写第{0}行，“评估表单”",
                                    "ExecuteSchemeBatchAddPlugin_4", "opmc-epa-formplugin", new Object[] {entryEntity.indexOf(obj) + 1});
                                this.getView().showErrorNotification(tipName);
                                return;
                            }
                            emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                        } else {
                            if (obj.getDynamicObject("assessform") != null) {
                                emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                            }
                        }

                        // 时间标签与方案设置的时间标签一致时，带入方案的生成规则
                        if (schemeDyn.getDynamicObject("mpsoptimetag") !=null && schemeDyn.getDynamicObject("mpsoptimetag").getLong("ID") == emptyObj.getLong("timetag") && schemeDyn.getBoolean("isneedmpgenway") ) {
                            emptyObj.set("mprule",schemeDyn.get("mprule"));
                            emptyObj.set("isgenextmpsop",schemeDyn.get("isgenextmpsop"));
                            emptyObj.set("mpsopcategory",schemeDyn.get("mpsopcategory"));
                            emptyObj.set("mpgenway", schemeDyn.get("mpgenway"));
                            emptyObj.set("isneedmpgenway", schemeDyn.get("isneedmpgenway"));
                        }

                        emptyObj.set("assesssumtype", obj.getString("assesssumtype"));
                        emptyObj.set("enable", "1");
                        emptyObj.set("status", "C");
                        String tagName = obj.getDynamicObject("timetag").getString("name");
                        // Looks up the tag's name in TIME_TAG_ALL, so "H1" stores 8. A name that
                        // is not in the list stores -1.
                        int index = timaTaglist.indexOf(tagName);
                        emptyObj.set("index", index);

                        // The id is assigned before the permission config is built from this
                        // object.
                        emptyObj.set("id", DBServiceHelper.genGlobalLongId());

                        // 生成动态权限的预制方案
                        DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(emptyObj);
                        // Throwing here happens before the transaction opens, so no row of the
                        // batch is saved.
                        if (dynamicPermissionConfigVO == null) {
                            throw new KDException(
                                new ErrorCode("dynamicPermissionConfigVO",
                                    ResManager.loadKDString("生成动态权限预制数据失败", "ExecuteSchemeBatchAddPlugin_5", "opmc-epa-formplugin", new Object[0])));
                        }
                        // 增加前置插件
                        HRPluginProxy<IDynPermissionExtProcessService> proxy =
                                new HRPluginProxy<>(DYN_PERMISSION_EXT_PROCESS_SERVICE, IDynPermissionExtProcessService.class,
                                        "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService#updatePermissionSetting",
                                        (PluginFilter) null);
                        // Hands the config to updatePermissionSetting through the plugin proxy for
                        // the named extension point, before the config is collected for saving.
                        proxy.callReplaceIfPresent(service -> service.updatePermissionSetting(dynamicPermissionConfigVO));

                        dynamicPermissionConfigVOList.add(dynamicPermissionConfigVO);

                        cols.add(emptyObj);
                    }

                    // The execution schemes and their permission configs are written in one
                    // transaction. On any failure the error is logged, the lock released, the
                    // transaction marked for rollback and the exception rethrown.
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            EXECUTE_SCHEME_APPLICATION_SERVICE.batchSave(cols);
                            // 保存动态权限设置
                            saveDynamicPermissionConfigVO(dynamicPermissionConfigVOList);

                        } catch (Exception ex) {
                            LOG.error(ex);
                            dataMutex.release(lockKey, "epa_scheme", "modify");
                            txHandle.markRollback();
                            throw ex;
                        }
                        // "all" counts every grid row and "success" counts the saved rows. For
                        // example, 5 rows with 2 lacking a workflow report all=5 and success=3.
                        Map<String, Object> result = new HashMap<>();
                        result.put("all", entryEntity.size());
                        result.put("success", cols.size());

                        // Marker key that lets the parent tell this result apart from other
                        // returned data.
                        result.put("batchsave", "batchsave");

                        // 返回单据及数据
                        this.getView().returnDataToParent(result);
                        this.getView().close();
                    }
                    dataMutex.release(lockKey, "epa_scheme", "modify");
                }
            } finally {
                dataMutex.release(lockKey, "epa_scheme", "modify");
            }
        }
    }

    /**
     * 保存动态权限设置
     *
     * @param permissionCollection 权限设置
     * @return 保存后的权限设置
     */
    private HisResponse<VersionChangeRespData> savePermissionSettings(DynamicObjectCollection permissionCollection) {
        // Wraps the collection as history-model data for "epa_processpermsetting" with operate
        // type "SAVE_VERSION", and returns the controller's response.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber("epa_processpermsetting");
        hisVersionParamBo.setHisDyns(permissionCollection.toArray(new DynamicObject[0]));
        hisVersionParamBo.setOperateType("SAVE_VERSION");
        return HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 保存动态权限设置
     *
     * @param dynamicPermissionConfigVOList dynamicPermissionConfigVOList
     */
    private void saveDynamicPermissionConfigVO(List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList) {
        // Inserts all collected configs in a single call inside the caller's transaction.
        DynPermissionConfigService configService = new DynPermissionConfigService();
        configService.insertDynamicPermission(dynamicPermissionConfigVOList.toArray(new DynamicPermissionConfigVO[0]));
    }

    /**
     * 表格内重名校验，提示第一个重复的名称
     *
     * @param args BeforeDoOperationEventArgs
     * @param entryEntity 表格数据
     */
    private void checkEntryRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        StringBuilder tipFirst = new StringBuilder();
        // Groups rows by name. If there are fewer groups than rows, at least one name repeats; for
        // example, names A, B, A give 2 groups for 3 rows.
        Map<String, List<DynamicObject>> nameMap = entryEntity.stream().collect(Collectors.groupingBy(obj -> obj.getString("name"))); // 拿到重复的名称
        if (nameMap.size() != entryEntity.size()) {
            // 遍历 MAP 拿到 key长度>1 的
            for (Map.Entry<String, List<DynamicObject>> entry : nameMap.entrySet()) {
                String name = entry.getKey();
                // Stops at the first repeated group that the map yields. Because the map is a hash
                // map, that is not necessarily the first repeat in grid order.
                if (nameMap.get(name).size() > 1) {
                    String tipName = ResManager.loadKDString("考核执行计划名称：{0}",
                        "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[] {name});
                    tipFirst.append(tipName);
                    args.setCancel(Boolean.TRUE);
                    break;

                }
            }
        }

        // The " 存在重复" suffix completes the message started above. It is shown only when this check
        // or an earlier step has cancelled.
        if (args.isCancel()) {
            String tipLast = ResManager.loadKDString( " 存在重复",
                "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
            tipFirst.append(tipLast);
            this.getView().showErrorNotification(tipFirst.toString());
        }
    }

    /**
     * 检验表格数据和单据已有数据重复
     *
     * @param args BeforeDoOperationEventArgs
     * @param entryEntity 表格数据
     */
    private void checkDataRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        // Skips the query when an earlier check has already cancelled, so only one duplicate
        // message appears.
        if (args.isCancel()) {
            return;
        }

        StringBuilder tipFirst = new StringBuilder();
        Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
        // Names of all execution schemes already stored under this scheme. Each grid row's name is
        // compared against them.
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        List<String> nameList = Arrays.stream(datas).map(obj -> obj.getString("name")).collect(Collectors.toList());
        for (DynamicObject dy : entryEntity) {
            String name = dy.getString("name");
            if (nameList.contains(name)) {
                String tipName = ResManager.loadKDString("考核执行计划名称：{0}",
                    "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[] {name});
                tipFirst.append(tipName);
                args.setCancel(Boolean.TRUE);
            }

            // Breaks at the first grid name that already exists, so the message names only that
            // one.
            if (args.isCancel()) {
                String tipLast = ResManager.loadKDString(" 存在重复",
                    "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
                tipFirst.append(tipLast);
                this.getView().showErrorNotification(tipFirst.toString());
                break;
            }
        }
    }

    /**
     * The same plugin instance handles every F7 field. beforeF7Select tells them apart by control
     * key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 新增考核执行方案设置过滤参考对象
        BasedataEdit ruleEdit = (BasedataEdit) getView().getControl(OBJECTSCOPECOMBO);
        //考核流程下拉框
        BasedataEdit hisModelBasedataEdit = (BasedataEdit) this.getControl("perfworkflow");
        // 评估表单
        BasedataEdit assessformBasedataEdit = (BasedataEdit) this.getControl("assessform");
        hisModelBasedataEdit.addBeforeF7SelectListener(this);
        ruleEdit.addBeforeF7SelectListener(this);
        assessformBasedataEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid =  (EntryGrid)getControl("schemeentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Combo changes rebuild the grid. Batch-field changes are copied into the selected rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 值改变字段
        String fieldKey = args.getProperty().getName();
        // 参考对象
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            // The rebuild discards every row, including workflows and assess forms the user
            // already entered.
            addBatchList();
            // 参考对象变化，批量设置的考核流程和评估表单字段也需要清空
            this.getModel().setValue(WORKFLOW_FORM,null);
            this.getModel().setValue(ASSESS_FORM,null);
        }

        // 评估表单
        if (ASSESS_FORM.equals(fieldKey)) {
            // 拿到变化的值
            args.getVarMap();
            // Only the first change in the set is read. A null new value, such as the one from the
            // clearing below, is ignored.
            DynamicObject changeData = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (changeData != null ) {
                setAssessFormValue(changeData);
            }
        }

        // 考核流程
        if (WORKFLOW_FORM.equals(fieldKey)) {
            // 拿到变化的值
            args.getVarMap();
            DynamicObject changeData = (DynamicObject) args.getChangeSet()[0].getNewValue();
            if (changeData != null ) {
                setWorkFlowValue(changeData);
            }
        }
        // Both batch fields are cleared after every property change, so they hold nothing between
        // uses and picking the same value again still counts as a change.
        this.getModel().setValue(WORKFLOW_FORM,null);
        this.getModel().setValue(ASSESS_FORM,null);

    }

    /**
     * Adds list filters per field key. Each branch appends to the event's custom filters, which
     * the platform combines when it lists candidates.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        //参考对象
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            // 根据考核计划，过滤出参考对象的列表
            Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
            ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
            // Limits the object-scope choices to scopes owned by the scheme passed in "schemeId".
            QFilter ruleFilter = new QFilter(SCHEME_ID, QCP.in, schemeId);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }

        //单行考核流程
        if ("perfworkflow".equals(fieldKey)) {
            // 拿到当前行数据
            IEntryOperate entryOperate = this.getView().getModel();
            // Reads the grid's current row; getFilter currently ignores it.
            int row = entryOperate.getEntryCurrentRowIndex("schemeentry");
            DynamicObject data = entryOperate.getEntryRowEntity("schemeentry", row);

            QFilter ruleFilter = getFilter(data);
            // 过滤流程类型为20的行
            ruleFilter.and(new QFilter("epaworkflowtype", QCP.not_equals, "20"));
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            // Base-data filter limited to the orgs where the current user holds the given
            // permission on "epa_perfworkflow".
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_perfworkflow", "47150e89000000ac");
            QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            // 只取未关联活动的流程
            QFilter qFilter = new QFilter("activityid", QCP.is_null, null).or("activityid", QCP.equals, 0);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getCustomQFilters().add(filter1);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }

        //批量设置绩效流程，选中的行
        if (WORKFLOW_FORM.equals(fieldKey)) {
            EntryGrid treeEntryGrid = (EntryGrid) this.getControl("schemeentry");
            treeEntryGrid.getSelectRows();
            // 只取有显示节点的流程
            QFilter ruleFilter = new QFilter("entryentity.isshow", QCP.equals, "1");
            // 过滤流程类型为20的行
            ruleFilter.and(new QFilter("epaworkflowtype", QCP.not_equals, "20"));
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_perfworkflow", "47150e89000000ac");
            QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            QFilter qFilter = new QFilter("activityid", QCP.is_null, null).or("activityid", QCP.equals, 0);
            beforeF7SelectEvent.getCustomQFilters().add(filter1);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }

        // 评估表单过滤
        if (ASSESS_FORM.equals(fieldKey) || "assessform".equals(fieldKey)) {
            String caption = ResManager.loadKDString("评估表单", "ExecuteSchemeBatchAddPlugin_8",
                    "opmc-epa-formplugin", new Object[0]);
            String appId = DataValidateServiceHelper.getBizAppId("epa_assessform");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_assessform", "47150e89000000ac");
            QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_assessform", result.getHasPermOrgs(), true);
            // 只取未关联活动的评估表单
            QFilter qFilter = new QFilter("activity", QCP.is_null, null).or("activity", QCP.equals, 0);
            beforeF7SelectEvent.getCustomQFilters().add(filter1);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
        }
    }

    /**
     * Returns a filter that requires at least one workflow entry with isshow "1". The row passed
     * in does not affect it.
     */
    private QFilter getFilter(DynamicObject data) {
        return new QFilter("entryentity.isshow", QCP.equals, "1");
    }

    /**
     * 生成考核执行方案
     */
    private void addBatchList() {
        // Rebuilds the grid from scratch: old rows are deleted, and dealWithSetter's rows are then
        // created in one batch. The calls are bracketed by beginInit and endInit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        // Column order here must match the value order in dealWithSetter's addRow: number, name,
        // timetag, objectscope, assessform, perfworkflow, org, adminorg.
        setter.addField("number", new Object[0]);
        setter.addField("name", new Object[0]);
        setter.addField("timetag", new Object[0]);
        setter.addField("objectscope", new Object[0]);
        setter.addField("assessform", new Object[0]);
        setter.addField("perfworkflow", new Object[0]);
        setter.addField("org", new Object[0]);
        setter.addField("adminorg", new Object[0]);
        this.dealWithSetter(setter);
        model.deleteEntryData("schemeentry");
        model.batchCreateNewEntryRow("schemeentry", setter);
        model.endInit();
        this.getView().updateView("schemeentry");
    }

    private void dealWithSetter(TableValueSetter setter) {
        Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
        MulBasedataDynamicObjectCollection assessscope = null;
        DynamicObject excuteScheme = EXECUTE_SCHEME_APPLICATION_SERVICE.generateEmpty();
        // 拿到考核计划编号
        DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(schemeId);
        // 拿到当前目标下的组织和管理中心
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");

        // 获取参考对象
        if (this.getModel().getValue(OBJECTSCOPECOMBO) == null) {
            return;
        } else {
            assessscope = (MulBasedataDynamicObjectCollection) this.getModel().getValue(OBJECTSCOPECOMBO);
        }

        // 通过当前考核计划的周期 生成分层体系,基本按顺序，需要根据周期生成编码,生成多少条考核流程就需要去取号多少
        List<TreeNode> bulidSalaryTypeTree = bulidSalaryTypeTree(assessscope);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_timestamp");
        // Preset time tags keyed by name. The tree's long numbers such as "Y" or "Q2" must match
        // these names, or tags.get returns null. If a name appears twice, the later tag wins.
        DynamicObject[] timetags = serviceHelper.query(new QFilter[] {new QFilter("issyspreset", "=", Character.valueOf('1'))});
        Map<String, DynamicObject> tags = Arrays.stream(timetags).collect(Collectors.toMap(timeTag -> timeTag.getString("name"), Function.identity(), (key1, key2) -> key2));

        // 循环遍历拿到所有同级有数据的节点,拿号批取
        int i = 0; // 节点序号
        int j = 0; // 取号序号
        int size = assessscope.size(); // 参考对象列表长度
        // Requests one code-rule number per tree node, existing ones included. j advances only for
        // new rows, so any numbers after the last new row go unused.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber(EPA_EXCUTESCHEME, excuteScheme, "", bulidSalaryTypeTree.size());
        // i advances for every node and selects the scope as i % size. This assumes the sorted
        // list repeats the scopes in combo order within each tag. For example, scopes A and B with
        // tag Y give nodes [Y(A), Y(B)], so i=0 picks A and i=1 picks B.
        for (TreeNode treeNode : bulidSalaryTypeTree) {
            DynamicObject excutescheme = (DynamicObject)treeNode.getData();
            // A node that carries data stands for an existing execution scheme and only advances
            // i.
            if (excutescheme != null) {
                // 已有执行方案，跳过，不添加
                i += 1;
            } else {
                // 展示名称为：考核计划-时间标签-参考对象
                String name = ResManager.loadKDString("考核执行计划", "ExecuteSchemeBatchAddPlugin_9",
                    "opmc-epa-formplugin", new Object[0]);
                String timeName = tags.get(treeNode.getLongNumber()).getString("name");
                name = schemeDyn.getString("name") + "-" + timeName + "-"
                        + assessscope.get(i%size).getDynamicObject("fbasedataid").getString("name");

                // The number is the scheme number followed by the batch number, and the name is
                // scheme-tag-scope. assessform and perfworkflow stay null for the user to fill.
                setter.addRow(new Object[]{schemeDyn.getString("number") + numbers[j], name, tags.get(treeNode.getLongNumber()).getLong("id"),
                        assessscope.get(i%size).getDynamicObject("fbasedataid").getString("id"), null, null, orgId, adminId});
                i += 1;
                j += 1;
            }
        }
    }

    /**
     * Each scope in turn appends its nodes to allTreeNodes, so nodes for the same tag appear in
     * scope order before sort regroups them.
     */
    private List<TreeNode> bulidSalaryTypeTree(MulBasedataDynamicObjectCollection assessscopes) {
        List<TreeNode> allTreeNodes = new ArrayList<>();
        for (DynamicObject assessscope : assessscopes) {
            Long assessscopeId = assessscope.getDynamicObject("fbasedataid").getLong("id");
            // 查询当前方案下该参考对象已有的执行方案
            Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
            DynamicObject[] excuteSchemes =
                    EXECUTE_SCHEME_APPLICATION_SERVICE.query("scheme,timetag.name,objectscope,assessscope.name,assesssumtype,name,number,assessform,perfworkflow,sumperiod",
                            new QFilter[] {new QFilter(SCHEME_ID, "=", schemeId), new QFilter(ASSESSSCOPE_ID, "in", assessscopeId)}, "timetag.number desc");

            // Reloaded for every scope even though schemeId does not change within the loop.
            DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
                    "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
            // 通过周期找到分层主体系
            DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
            // 周期配置为空时，按方案的周期类型补一条
            if (periodconfentity.size() == 0) {
                periodconfentity = new DynamicObjectCollection();
                DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
                periodconf.set("pcycletype", scheme.get("cycletype"));
                periodconfentity.add(periodconf);
            }

            // 父节点映射
            Map<String, String> parentMap = new TreeMap<>();
            buildParentMap(periodconfentity, parentMap);

            // 已有方案按时间标签分组
            Map<String, List<DynamicObject>> map =
                    Arrays.stream(excuteSchemes).collect(Collectors.groupingBy(dynamicObject -> (dynamicObject.getString("timetag.name"))));
            buildAllTreeNode(parentMap, allTreeNodes, map);
        }
        List<TreeNode> treeNodeList = sort(allTreeNodes);
        return treeNodeList;
    }

    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
        // Regroups nodes by long number and emits the groups in TIME_TAG_ALL order. Within a
        // group, list order is kept. A node whose long number is not in TIME_TAG_ALL is dropped.
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getLongNumber));
        List<TreeNode> treeNodeList = new ArrayList<>();
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if (!CollectionUtils.isEmpty(treeNodes)) {
                treeNodeList.addAll(treeNodes);
            }
        }
        return treeNodeList;
    }

    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject periodConf = periodconfentity.get(i);
            String tag = periodConf.getString(PCYCLETYPE_NUMBER);
            // Each entry's family maps to the previous entry's family, and the first maps to
            // "top0". For example, the config [year, quarter] gives {Y: top0, Q: Y}. Only the keys
            // are read afterwards.
            if (i > 0) {
                parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER)));
            } else {
                parentMap.put(TAG_MAP.get(tag), "top0");
            }
        }
    }

    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // Expands each family named by a key. A key other than Y, H, Q or M adds nothing.
        parentMap.forEach((key, value) -> {
            switch (key) {
                case "Y":
                    buildYTreeNode(allTreeNodes, map);
                    break;
                case "H":
                    buildHTreeNode(allTreeNodes, map);
                    break;
                case "Q":
                    buildQTreeNode(allTreeNodes, map);
                    break;
                case "M":
                    buildMTreeNode(allTreeNodes, map);
                    break;
                default:
                    break;
            }
        });
    }

    // 构建年度节点
    private void buildYTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // 通过标签判断当前节点是否已有执行方案
        if (map.get("Y") != null) {
            // Tag "Y" with existing schemes yields one data-carrying node per scheme. Otherwise it
            // yields a single placeholder with id "Y".
            List<DynamicObject> datas = map.get("Y");
            for (DynamicObject data : datas) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(data);
                treeNode.setId(data.getString("id"));
                treeNode.setLongNumber("Y");
                allTreeNodes.add(treeNode);
            }
        } else {
            TreeNode treeNode = new TreeNode();
            treeNode.setId("Y");
            treeNode.setLongNumber("Y");
            allTreeNodes.add(treeNode);
        }
    }

    // 构建半年子节点
    private void buildHTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // Same pattern as the year node, repeated for H1 and H2.
        for (int i = 0; i < TIME_TAG_H.length; i++) {
            if (map.get(TIME_TAG_H[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_H[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_H[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(TIME_TAG_H[i]);
                treeNode.setLongNumber(TIME_TAG_H[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    // 构建季度子节点
    private void buildQTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_Q.length; i++) {
            // The node created here is used only in the placeholder branch; the data branch
            // creates a fresh node for each existing scheme.
            TreeNode treeNode = new TreeNode();
            if (map.get(TIME_TAG_Q[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_Q[i]);
                for (DynamicObject data : datas) {
                    treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_Q[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {
                treeNode.setId(TIME_TAG_Q[i]);
                treeNode.setLongNumber(TIME_TAG_Q[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    // 构建每月子节点
    private void buildMTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // Same pattern for M1 to M12. Month placeholders alone also record "top0" as their parent
        // id.
        for (int i = 0; i < TIME_TAG_M.length; i++) {
            if (map.get(TIME_TAG_M[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_M[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setLongNumber(TIME_TAG_M[i]);
                    treeNode.setId(data.getString("id"));
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setParentid("top0");
                treeNode.setLongNumber(TIME_TAG_M[i]);
                treeNode.setId(TIME_TAG_M[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    /**
     * Builds a modal, single-select lookup list of the given bill and list forms, sized 960 by 580
     * pixels and shown without a title.
     */
    public static ListShowParameter openF7(String billFormId, String f7FormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        // 不显示界面标题
        showParameter.setShowTitle(false);
        return showParameter;
    }
}

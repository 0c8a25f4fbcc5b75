/*
 * Runs a batch form for end-confirming the performance results of the evaluation objects whose ids
 * arrive in the "actevalobj" show parameter. On creation it caches level and score settings in the
 * page cache, fills the grid with the terminated objects only, and shows how many were left out;
 * clicking labelap3 exports those left out with a reason. Editing a score checks its range and
 * derives the level id, and picking a level id copies its level sequence into flop. After the
 * "confirm" operation, every row is validated and, if all pass, the updated objects and new score
 * records are submitted together and the form closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc : 结束确认-批量
 */
public class ConfirmEndConfirmMultiPlugin extends AbstractBasePlugIn implements ClickListener, IConfirmCallBack, BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ConfirmEndConfirmMultiPlugin.class);

    protected static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    protected static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    /**
     * Wires the labelap3 click, which triggers the export, and the F7 listener that limits flopid
     * choices to the row's own level scheme.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("labelap3");
        BasedataEdit flopid = (BasedataEdit) this.getControl("flopid");
        flopid.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("结束确认绩效结果", "ConfirmEndConfirmMultiPlugin_0", "opmc-epa-formplugin"), "ConfirmEndConfirmMultiPlugin_0", "opmc-epa-formplugin");
        IFormView view = this.getView();
        view.setFormTitle(forTitle);
        // Page cache key perfLevelIdLevelSeqLevelIdMap maps a main level id to a map from level
        // sequence to level id; scoreFieldChangeHandle reads it back later to turn a computed
        // level sequence into an id.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        /*缓存绩效等级相关数据*/
        Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelIdMap = ScoreAndLevelUtils.getPerfLevelIdLevelSeqLevelNameMap(activityId, "seq", "id");
        view.getPageCache().put("perfLevelIdLevelSeqLevelIdMap", JSON.toJSONString(perfLevelIdLevelSeqLevelIdMap));
        /* 配置相关的数据 */
        ScoreAndLevelUtils.cacheScoreConfig(this.getView(), activityId);
        /* 计分约束设置 */
        Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
        String scaleType = view.getPageCache().get("scaleType");


        // beginInit and endInit wrap the bulk fill, and deleteEntryData first empties any rows
        // already loaded, so the grid holds exactly the rows added below.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        //清空数据加载器里面的数据
        model.deleteEntryData("entryentity");
        //存放批量接口要使用的参数
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // The column order declared here must match the value order in each addRow call:
        // actevalobj, fsop, flop, flopid, sumperflevel.
        vs.addField("actevalobj", new Object[0]);
        vs.addField("fsop", new Object[0]);
        vs.addField("flop", new Object[0]);
        vs.addField("flopid", new Object[0]);
        //主绩效等级
        vs.addField("sumperflevel", new Object[0]);

        JSONArray actevalObjIds = (JSONArray) view.getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));

        // Only objects whose nodestatus equals the terminated status enter the grid; the rest are
        // counted below and listed by the export.
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(evalObj1 ->
           HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj1.getString("nodestatus"))).collect(Collectors.toList());

        // Stays true only if every row has a zero main level id, and in that case the flopid
        // column is hidden.
        boolean sumperflevelIsNull = true;
        for (DynamicObject evalObj : evalObjList) {
            // flopId stays null when the object has no main level, when the cache has no map for
            // that level, or when its flop sequence is not in that map.
            Long flopId = null;
            long actPerfLevelId = evalObj.getLong("cfloplevel.id");
            if (actPerfLevelId != 0) {
                sumperflevelIsNull = false;
                Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(actPerfLevelId);
                //根据等级序列查找对应的等级ID
                if (!(HRMapUtils.isEmpty(levelSeqIdMap)) && levelSeqIdMap.containsKey(evalObj.getString("flop"))) {
                    flopId = Long.valueOf(levelSeqIdMap.get(evalObj.getString("flop")));
                }
            }

            // The score is rescaled to numAccuracy decimals using the rounding mode that
            // ScalaTypeEnum gives for scaleType; with numAccuracy 2, a stored 85.456 is shown with
            // two decimals.
            vs.addRow(new Object[]{evalObj.getLong("id"), evalObj.getBigDecimal("fsop").setScale(numAccuracy,
                    ScalaTypeEnum.get(scaleType).getType()), evalObj.getString("flop"), flopId, actPerfLevelId});
        }

        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        view.updateView("entryentity");
        // Clears the changed flag so that loading the rows does not count as a user edit.
        getModel().setDataChanged(false);
        // 主绩效等级序列为空，则不展示该字段
        if (sumperflevelIsNull) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flopid"});
        }

        // 判断是否需要展示
        if (evalObjs.length == evalObjList.size()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        } else {
            Label labelap1 = (Label) this.getControl("labelap1");
            labelap1.setText(String.valueOf(evalObjs.length -  evalObjList.size()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        // Configures the fsop column editor in the client, sending numAccuracy as sc and
        // numAccuracy + 13 as pc; a numAccuracy of 2 sends sc 2 and pc 15.
        ClientViewProxy clientViewProxy = (ClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Integer numAccuracy = Integer.parseInt(view.getPageCache().get("numAccuracy"));
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"fsop", "sc", numAccuracy});
        clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"fsop", "pc", numAccuracy + 13});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (HRStringUtils.equals("labelap3", source.getKey())) {
            this.exportExcel();
        }
    }

    /**
     * The file name gets a yyyyMMddHHmmss time stamp, so exports made in different seconds get
     * different names.
     */
    private void exportExcel() {
        String excelName = ResManager.loadKDString("引出列表_确认失败详情_{0}", "ConfirmEndConfirmMultiPlugin_1", "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        List<HRExportHeadObject> headDataList = this.getExportHead();
        List<Map<String, Object>> exportDataList = this.getExportData();
        String exportUrl = null;

        // An IOException is logged and shown to the user. No download is offered without a URL.
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "ConfirmEndConfirmMultiPlugin_13", "opmc-epa-formplugin", new Object[0]));
        }

        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }

    }

    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList();
        headDataList.add(new HRExportHeadObject("operateKey", ResManager.loadKDString("操作信息", "ConfirmEndConfirmMultiPlugin_2", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("isSuccess", ResManager.loadKDString("状态", "ConfirmEndConfirmMultiPlugin_3", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("return_str", ResManager.loadKDString("处理结果", "ConfirmEndConfirmMultiPlugin_4", "opmc-epa-formplugin")));
        return headDataList;
    }

    /**
     * Queries the objects again instead of reading the grid, because the grid holds only
     * terminated objects while the export lists the others.
     */
    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList(10);
        JSONArray actevalObjIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(actevalObjIds.toJavaList(Long.class));
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs).filter(evalObj1 -> ! HRStringUtils.equals(AssessNodeStatusEnum.TERMINATE.getStatus(), evalObj1.getString("nodestatus"))).collect(Collectors.toList());
        for (DynamicObject evalObj : evalObjList) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("operateKey", ResManager.loadKDString("结束确认", "ConfirmEndConfirmMultiPlugin_5", "opmc-epa-formplugin"));
            row.put("isSuccess", ResManager.loadKDString("失败", "ConfirmEndConfirmMultiPlugin_6", "opmc-epa-formplugin"));
            String name = evalObj.getString("perffile.name");
            String number = evalObj.getString("perffile.billno");
            String errorMsg = null;
            // A confirmed object is reported as already end-confirmed; because terminated ones
            // were filtered out, every other row falls into the second branch, so each row gets a
            // message.
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                errorMsg = ResManager.loadKDString("已结束确认", "ConfirmEndConfirmMultiPlugin_7", "opmc-epa-formplugin");
            } else {
                if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
                    errorMsg = ResManager.loadKDString("仅可结束确认状态为已终止的绩效结果", "ConfirmEndConfirmMultiPlugin_8", "opmc-epa-formplugin");
                }
            }
            // Each result reads as name and bill number followed by a full-width colon and the
            // reason, for example "Alice0001：reason".
            errorMsg = MessageFormat.format("{0}{1}：{2}", name, number, errorMsg);
            row.put("return_str", errorMsg);
            exportDataList.add(row);
        }
        return exportDataList;
    }

    /**
     * Changing fsop sets flopid through scoreFieldChangeHandle, which fires this method again and
     * sets flop, so one score edit updates all three columns. Only the first entry of the change
     * set is handled.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("fsop".equals(propertyName)) {
            this.scoreFieldChangeHandle(e);
        } else if ("flopid".equals(propertyName)) {
            // A cleared level id returns early and leaves flop as it was.
            DynamicObject floplevel = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (floplevel == null) {
                return;
            }
            this.getModel().setValue("flop", floplevel.getString("levelseq"), e.getChangeSet()[0].getRowIndex());
        }

    }

    private void scoreFieldChangeHandle(PropertyChangedArgs e) {
        // Returns early on null, which also ends the second call that happens when an out-of-range
        // score is cleared below.
        BigDecimal newScore = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if (newScore == null) {
            return;
        }
        String maxscore = this.getPageCache().get("maxscore");
        String minscore = this.getPageCache().get("minscore");
        // With no cached limits the range defaults to 0 through 9999; an MPSOP score source
        // replaces both bounds with the PerformSummaryConstants values.
        BigDecimal maxscoreBig = StringUtils.isEmpty(maxscore) ? new BigDecimal(9999) : new BigDecimal(maxscore);
        BigDecimal minscoreBig = StringUtils.isEmpty(minscore) ? new BigDecimal(0) : new BigDecimal(minscore);
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        DynamicObject actEvalObj = (DynamicObject) this.getModel().getValue("actevalobj", rowIndex);
        String cfSopSource = actEvalObj.getString("cfsopsource");
        //若计分来源为MPSOP，则计分范围按特定最大最小值
        if (HRStringUtils.equals(cfSopSource, AssessScoreAbbrEnum.MPSOP.getCode())) {
            maxscoreBig = PerformSummaryConstants.MAX_SCORE_BIG;
            minscoreBig = PerformSummaryConstants.MIN_SCORE_BIG;
        }
        // Both bounds are inclusive: with a range of 0 to 100, a score of 100 passes and 100.5 is
        // rejected.
        if (newScore.compareTo(minscoreBig) >= 0 && newScore.compareTo(maxscoreBig) <= 0) {
            long actPerfLevelId = actEvalObj.getLong("cfloplevel.id");
            long actScoreSystemId = actEvalObj.getLong("cfsopscoresystem.id");
            // A level is computed only when the object has both a main level id and a score system
            // id; otherwise the score is kept and flopid is left unchanged.
            if (actPerfLevelId != 0 && actScoreSystemId != 0) {
                String levelSeq = ScoreAndLevelUtils.calculateLevel(actScoreSystemId, actPerfLevelId, newScore);
                String perfLevelIdLevelSeqLevelIdMapStr = this.getView().getPageCache().get("perfLevelIdLevelSeqLevelIdMap");
                // The map is rebuilt from the page cache JSON; when no entry is found for the
                // level id, the row is left unchanged.
                Map<Long, Map<String, String>> perfLevelIdLevelSeqLevelIdMap = (Map) JSON.parseObject(perfLevelIdLevelSeqLevelIdMapStr, Map.class);
                Map<String, String> levelSeqIdMap = perfLevelIdLevelSeqLevelIdMap.get(actPerfLevelId);
                if (levelSeqIdMap == null) {
                    return;
                }
                String flopId = levelSeqIdMap.get(levelSeq);
                this.getModel().setValue("flopid", flopId, rowIndex);
            }
        } else {
            // Clears the score and shows the allowed range; stripTrailingZeros with toPlainString
            // prints 100.00 as "100", giving a message such as "...[0~100]".
            this.getModel().setValue("fsop", null, rowIndex);
            this.getView().showErrorNotification(String.format("%s[%s~%s]", ResManager.loadKDString("已超出评分限制最低/最高分范围", "ConfirmEndConfirmMultiPlugin_9", "opmc-epa-formplugin", new Object[0]), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()));
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A non-empty message from the permission check cancels the operation and shows the
        // message.
        String resultMsg = ListUtils.permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            /*执行结束确认业务*/
            endConfirmHandle();
        }
        // Resets the changed flag after every operation, not only after confirm.
        this.getModel().setDataChanged(false);
    }


    /*执行结束确认业务*/
    private void endConfirmHandle() {
        // Objects are queried again by the grid's ids so that the current stored records are
        // updated, not the copies loaded at form creation.
        List<Long> evalObjIdList = new ArrayList(10);
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

        for (DynamicObject entry : entryEntity) {
            long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
            evalObjIdList.add(actevalobjId);
        }
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(evalObjIdList);
        Map<Long, DynamicObject> evalObjIdMap = new HashMap(16);
        for (DynamicObject evalObj : evalObjs) {
            evalObjIdMap.put(evalObj.getLong("id"), evalObj);
        }
        DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
        DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
        StringBuilder errorMsg = new StringBuilder();
        // Every row is validated before anything is submitted; a row with an error is reported by
        // its 1-based row number, and any error stops the submission of all rows.
        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject entry = entryEntity.get(i);
            long actevalobjId = entry.getDynamicObject("actevalobj").getLong("id");
            BigDecimal fsop = entry.getBigDecimal("fsop");
            String flop = entry.getString("flop");
            DynamicObject sumperflevel = entry.getDynamicObject("sumperflevel");
            String entryErrorMsg = this.mustInputValidate(fsop, flop, sumperflevel);
            if (!HRStringUtils.isEmpty(entryErrorMsg)) {
                errorMsg.append(ResManager.loadKDString("请输入第{0}行的{1}", "ConfirmEndConfirmMultiPlugin_10", "opmc-epa-formplugin", new Object[]{String.valueOf(i + 1), entryErrorMsg}));
                errorMsg.append("\r\n");
            } else {
                Object reason = entry.get("reason");
                DynamicObject evalObj = evalObjIdMap.get(actevalobjId);
                // The object is moved to the end-confirm status with the edited score and level,
                // while the score record is created with the confirming node id.
                ListUtils.updateEvalObj(evalObj, fsop, flop, AssessNodeStatusEnum.END_CONFIRM);
                DynamicObject objsetScoreRecord = OBJSET_SCORERECORD_ENTITY_SERVICE.generateObjsetScoreRecord(evalObj, fsop, flop, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
                evalObjCollection.add(evalObj);
                setScoreRecordCollection.add(objsetScoreRecord);
            }
        }

        if (!HRStringUtils.isEmpty(errorMsg.toString())) {
            this.getView().showErrorNotification(errorMsg.toString());
        } else {
            // Runs only when no row failed, then clears the changed flag and closes the form.
            ListUtils.doEndConfirm(this.getView(), evalObjCollection, setScoreRecordCollection);
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * 校验非空字段
     *
     * @param fsop  绩效得分
     * @param flop  绩效等级
     * @param sumperflevel  主绩效等级
     * @return 错误信息，无错误时为空串
     */
    protected String mustInputValidate(BigDecimal fsop, String flop, DynamicObject sumperflevel) {
        StringBuilder errorMsg = new StringBuilder();
        // The score is required only when the fsop field is marked as must-input in the form
        // metadata.
        boolean fsopIsMustInput = ((DecimalProp) this.getModel().getDataEntityType().getAllFields().get("fsop")).isMustInput();
        if (fsop == null && fsopIsMustInput) {
            errorMsg.append(ResManager.loadKDString("“绩效得分”", "ConfirmEndConfirmMultiPlugin_11", "opmc-epa-formplugin", new Object[0]));
        }

        // A level sequence is required only for rows that have a main performance level; when both
        // are missing, the two field names are joined with "、".
        if ((sumperflevel != null) && HRStringUtils.isEmpty(flop)) {
            if (errorMsg.length() != 0) {
                errorMsg.append("、");
            }
            errorMsg.append(ResManager.loadKDString("“绩效等级”", "ConfirmEndConfirmMultiPlugin_12", "opmc-epa-formplugin", new Object[0]));
        }
        return errorMsg.toString();
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ListUtils.beforeClosed(e, this.getView(), this, false);
    }

    /**
     * On Yes, the changed flag is cleared before closing, so the form closes without pending
     * edits.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        //回调方法
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control source = (Control) beforeF7SelectEvent.getSource();
        if ("flopid".equals(source.getKey())) {
            IEntryOperate entryOperate = this.getView().getModel();
            //获取该单录属性F7列表的实体行号
            int row = entryOperate.getEntryCurrentRowIndex("entryentity");
            // 获取参评对象来绩效等级(主绩效)
            DynamicObject actevalobj = entryOperate.getEntryRowEntity("entryentity", row).getDynamicObject("actevalobj");
            // The F7 list shows only levels whose perflevel equals the current row's main level
            // id; a row without one filters on 0.
            Long cfPerfLevelId = actevalobj.getLong("cfloplevel.id");
            QFilter filter = new QFilter("perflevel", "=", cfPerfLevelId);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }
}

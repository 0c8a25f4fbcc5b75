/*
 * Builds and saves the evaluators for each role of a cross-scoring flow node. While the form
 * binds, it creates one entry row per flow role of the node given in the "flownode" custom
 * parameter. Weights and handlers come from existing relation data for the cross records listed in
 * "selectIds". A snapshot of every row is cached under "boList", and toggling a row's "enable"
 * swaps its weight and handlers between the grid and that cache. Evaluators are picked through the
 * hidden "depempf7" field and turned into users. On "confirm" the rows are validated, packaged
 * with the cross records and sent to the application service.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.vo.SetEvalautorBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;

/**
 * Listens to picker events as well as form events, so picker selection can be redirected from the
 * evaluator column to the "depempf7" field.
 */
public class SetEvaluatorCrossEditPlugin extends HRDataBaseEdit implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * One service instance shared by every form using this plugin; all loading, validation and
     * saving goes through it.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Page-cache key for a JSON list of SetEvalautorBO whose positions match entry row indexes, so
     * the list element for row n is read with get(n).
     */
    private static final String BO_LIST = "boList";


    @Override
    public void registerListener(EventObject e) {
        BasedataEdit evalF7 = this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        // "depempf7" needs both listeners: the before-listener sets its picker parameter and the
        // after-listener copies its selection into the current row.
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        // "evaluaties" only gets the before-listener because its own picker is always cancelled
        // and replaced by the "depempf7" one.
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);
        //添加分录
        this.addEntryData();
        // The snapshot is taken after addEntryData has rebuilt the rows. Rows created disabled
        // therefore cache a null weight and no handlers.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<SetEvalautorBO> list = new ArrayList<>(10);
        entryEntity.forEach(dy ->{
            SetEvalautorBO bo = new SetEvalautorBO();
            bo.setRoleWeight(dy.getBigDecimal("roleweight"));
            DynamicObjectCollection handers = dy.getDynamicObjectCollection("evaluaties");
            List<DynamicObject> handerIds = handers.stream().map(obj -> obj.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            // Handlers are stored as base64 so the whole data objects survive the JSON page cache
            // and can be deserialized when the row is re-enabled.
            bo.setHanderIds(SerializationUtils.serializeToBase64(handerIds));
            list.add(bo);
        });
        this.getView().getPageCache().put(BO_LIST,SerializationUtils.toJsonString(list));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //分录列宽调整模式设为预设
        Map<String,Object> map = new HashMap<>(16);
        map.put("columnResizeMode","preset");
        this.getView().updateControlMetadata("entryentity", map);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation of this form passes here; only "confirm" is validated.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if("confirm".equals(key)){

            // When the permission check fails, the operation is cancelled and no further checks
            // run.
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if(!actPerm){
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
            //校验启用角色的权重之和是否=100
            double count = cols.stream().filter(dy-> dy.getBoolean("enable")).mapToDouble(dy -> dy.getBigDecimal("roleweight") == null ? 0d : dy.getBigDecimal("roleweight").doubleValue()).sum();
            int value = BigDecimal.valueOf(count).compareTo(new BigDecimal(100));
            // Cancelling does not return, so the weight error and the empty-evaluator tip can both
            // be shown at once.
            if(value != 0){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("角色权重之和须=100", "SetEvaluatorCrossEditPlugin_0", "opmc-epa-formplugin"));
            }
            //校验评估人不能为空
            boolean ref = cols.stream().anyMatch(dy -> dy.getBoolean("enable") && dy.getDynamicObjectCollection("evaluaties").isEmpty());
            if(ref){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“评估人”。", "SetEvaluatorCrossEditPlugin_1", "opmc-epa-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Runs only when confirm was not cancelled by the checks in beforeDoOperation.
        if("confirm".equals(operateKey) && args.getOperationResult().isSuccess()){
            CrossScoreParamsBo paramsBo = this.packageCrossEvaluaties();
            // On true the value is handed to the parent view and the form closes; on false the
            // form stays open with an error so the user can retry.
            boolean result = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setCrossEvaluaties(paramsBo);
            if(result){
                this.getView().returnDataToParent(result);
                this.getView().close();
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("设置评估人失败", "SetEvaluatorCrossEditPlugin_2", "opmc-epa-formplugin"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if("enable".equals(name)){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Treats the first selected grid row as the row whose "enable" changed.
            int selectRow = entryGrid.getSelectRows()[0];
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            boolean enable = entryEntity.get(selectRow).getBoolean("enable");
            String listStr = this.getView().getPageCache().get(BO_LIST);
            // The list is rebuilt from the page cache on every change because the plugin keeps no
            // per-form state in fields.
            List<SetEvalautorBO> boList = SerializationUtils.fromJsonStringToList(listStr, SetEvalautorBO.class);
            SetEvalautorBO bo = boList.get(selectRow);
            // Re-enabling restores the weight and handlers last cached for this row.
            if(enable){
                //当前为启用状态，设置角色权重及评估人
                String handerIds = bo.getHanderIds();
                List<DynamicObject> handerList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(handerIds);
                DynamicObjectCollection baseCols = entryEntity.get(selectRow).getDynamicObjectCollection("evaluaties");
                // The cached handlers are wrapped as new rows of the multi-basedata type, with
                // both the object and its id set, so the field accepts them.
                DynamicObjectCollection handerCols = new DynamicObjectCollection(baseCols.getDynamicObjectType(), baseCols);
                handerList.forEach(hander ->{
                    DynamicObject newHander = new DynamicObject(baseCols.getDynamicObjectType());
                    newHander.set("fbasedataid", hander);
                    newHander.set("fbasedataid_id", hander.getPkValue());
                    handerCols.add(newHander);
                });
                this.getModel().setValue("roleweight", bo.getRoleWeight(), selectRow);
                this.getModel().setValue("evaluaties", handerCols, selectRow);

            }else{
                //当前为禁用状态，校验是否仍有启用的角色，缓存并清空角色权重及评估人
                boolean unable = entryEntity.stream().noneMatch(dy -> dy.getBoolean("enable"));
                if(unable){
                    this.getView().showErrorNotification(ResManager.loadKDString("至少启用一个角色。", "SetEvaluatorCrossEditPlugin_3", "opmc-epa-formplugin"));
                    this.getModel().setValue("enable", 1, selectRow);
                    return;
                }
                // The current values are saved into the cache at this row's index before they are
                // cleared, so a later re-enable can bring them back.
                BigDecimal weight = entryEntity.get(selectRow).getBigDecimal("roleweight");
                DynamicObjectCollection handers = entryEntity.get(selectRow).getDynamicObjectCollection("evaluaties");
                List<DynamicObject> handerIds = handers.stream().map(obj -> obj.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                bo.setRoleWeight(weight);
                bo.setHanderIds(SerializationUtils.serializeToBase64(handerIds));
                boList.set(selectRow, bo);
                this.getView().getPageCache().put(BO_LIST,SerializationUtils.toJsonString(boList));
                this.getModel().setValue("roleweight", null, selectRow);
                this.getModel().setValue("evaluaties", null, selectRow);
            }
        }
    }

    private CrossScoreParamsBo packageCrossEvaluaties() {
        // The node id arrives as a custom parameter and is cast straight to Long.
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
        DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
        CrossScoreParamsBo crossScoreBo = new CrossScoreParamsBo();
        crossScoreBo.setNodeDefId(nodeId);
        List<CrossScoreRoleBo> roleBoList = new ArrayList<>(10);
        for(DynamicObject dy : cols){
            // Disabled rows are left out, so the service only receives enabled roles.
            if(!dy.getBoolean("enable")) continue;
            CrossScoreRoleBo roleBo = new CrossScoreRoleBo();
            Long pkValue = (Long) dy.getDynamicObject("flowdefrole").getPkValue();
            // A null weight is sent as 0, and the weight is passed on as a double parsed from its
            // string form.
            BigDecimal roleWeight = dy.getBigDecimal("roleweight") == null ? new BigDecimal(0) : dy.getBigDecimal("roleweight");
            int sort = dy.getDynamicObject("flowdefrole").getInt("turnoversort");
            DynamicObjectCollection evals = dy.getDynamicObjectCollection("evaluaties");
            // Evaluator ids are the user ids held in each multi-basedata row's "fbasedataid".
            List<Long> evalIds = evals.stream().map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            roleBo.setRoleDef(pkValue);
            roleBo.setTurnoverSort(sort);
            roleBo.setRoleWeight(Double.parseDouble(roleWeight.toString()));
            roleBo.setRoleHandlerList(evalIds);
            roleBoList.add(roleBo);
        }
        crossScoreBo.setCrossScoreRoleBo(roleBoList);

        Map<Long, Map<Long,Long>> actEvaObjIndMap =new HashMap<>(16);
        DynamicObject[] crossData = this.getSelectCrossData();
        // Groups the cross records by evaluation object. Example: (obj 1, indicator 10, area 5),
        // (obj 1, indicator 11, area 6) and (obj 2, indicator 10, area 7) become {1:{10:5, 11:6},
        // 2:{10:7}}.
        Map<Long, List<DynamicObject>> actObjMap = Arrays.stream(crossData).collect(Collectors.groupingBy(dy -> (Long)dy.getDynamicObject("actevalobj").getPkValue()));
        for(Map.Entry<Long, List<DynamicObject>> set : actObjMap.entrySet()){
            // Collectors.toMap throws IllegalStateException if one evaluation object has the same
            // indicator twice.
            Map<Long, Long> indicatorMap = set.getValue().stream().collect(Collectors.toMap(dy -> dy.getLong("indicator"), dy -> dy.getLong("area")));
            actEvaObjIndMap.put(set.getKey(),indicatorMap);
        }
        crossScoreBo.setActEvaObjIndMap(actEvaObjIndMap);
        return crossScoreBo;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The evaluator picker never opens. "depempf7" is cleared so an earlier pick does not
        // carry over, then clicked to open its own picker instead.
        if("evaluaties".equals(fieldKey)){
            evt.setCancel(true);
            this.getModel().setValue("depempf7", null);
            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        }else if("depempf7".equals(fieldKey)){
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Passes the "showeffect" parameter with value "0" to the "depempf7" picker.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        if("depempf7".equals(fieldKey)){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The target row is the first selected grid row, or the model's current row when
            // nothing is selected.
            int[] rows = entryGrid.getSelectRows();
            if(rows.length == 0){
                rows = new int[]{this.getModel().getEntryCurrentRowIndex("entryentity")};
            }
            DynamicObjectCollection depemps = (DynamicObjectCollection) this.getModel().getValue("depempf7");
            // At most 100 entries are accepted: exactly 100 passes, while 101 clears the target
            // row's evaluators and shows a tip.
            if(depemps.size() > 100){
                this.getView().showTipNotification(ResManager.loadKDString("评估人最多只能设置100个（含），请重新选择。", "SetEvaluatorCrossEditPlugin_4", "opmc-epa-formplugin"));
                this.getModel().setValue("evaluaties",null,rows[0]);
            }else {

                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                //根据部门任职关系获取用户ID
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIds);
                // Any result with code "-1" shows its message and stops. That clear uses no row
                // index, so it targets the model's current row rather than rows[0].
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("evaluaties", null);
                        return;
                    }
                }
                // Evaluators are written only when users were found and the service returned one
                // result per user; otherwise the account error is shown and the row is left
                // unchanged.
                if(CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()){
                    DynamicObjectCollection cols = (DynamicObjectCollection) this.getModel().getValue("evaluaties", rows[0]);
                    // A fresh collection means a new selection replaces the row's evaluators
                    // rather than adding to them.
                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval ->{
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        //获取用户
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });
                    this.getModel().setValue("evaluaties", handerCols, rows[0]);
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "SetEvaluatorCrossEditPlugin_5", "opmc-epa-formplugin"));
                }
            }
        }
    }

    private void addEntryData() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are deleted and created between beginInit and endInit, and the view is refreshed
        // afterwards so the grid shows them.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        // The setter is filled before the old rows are deleted because createHanders takes the
        // handler type from the form's existing first entry row.
        this.dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void dealWithSetter(TableValueSetter setter) {

        // Column order here fixes the order of values in every addRow call below: role, weight,
        // evaluators, enabled.
        setter.addField("flowdefrole", new Object[0]);
        setter.addField("roleweight", new Object[0]);
        setter.addField("evaluaties", new Object[0]);
        setter.addField("enable", new Object[0]);
        //获取流程节点ID
        Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
        //获取选择的交叉数据
        DynamicObject[] crossData = this.getSelectCrossData();
        List<Long> indicatorIds = Arrays.stream(crossData).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        //根据指标ID集合获取关系结构集合
        List<DynamicObject> dataList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatiesByIndicatorId(nodeId, indicatorIds);
        //根据流程节点Id获取流程角色
        DynamicObject[] defRoleDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getDefRoleByDefNodeId(nodeId);
        //按照序号升序排序
        DynamicObject[] defRoles = Arrays.stream(defRoleDys).sorted(Comparator.comparing(role -> role.getInt("turnoversort"))).toArray(DynamicObject[]::new);
        // With no relation data, every role gets its default weight, no evaluators and is enabled.
        if(CollectionUtils.isEmpty(dataList)){
            Arrays.stream(defRoles).forEach(role ->{
                setter.addRow(new Object[]{role.getPkValue(), role.getBigDecimal("roleweight"), null, true});
            });
        }else{
            // When counts match, the relation data is sorted by turnover order and each item
            // becomes one enabled row with its saved weight and handlers.
            if(dataList.size() == defRoles.length){
                dataList.stream().sorted(Comparator.comparing( data -> data.getInt("turnoversort"))).forEach(data ->{
                    DynamicObjectCollection handerCols = this.createHanders(data);
                    setter.addRow(new Object[]{data.getDynamicObject("defroleid").getPkValue(), data.getBigDecimal("roleweight"), handerCols, true});
                });
            }else{
                // Walks both lists with two indexes, using dataList in the order the service
                // returned it. Example: roles A, B, C with data for A and C give A enabled, B
                // disabled and empty, C enabled.
                int i =0;
                int j =0;
                //交叉只存在缺少角色，且顺序依旧保持
                while (i < defRoles.length){
                    // Once the data is used up, every remaining role becomes a disabled row with
                    // no weight or evaluators.
                    if(j == dataList.size()){
                        setter.addRow(new Object[]{defRoles[i].getPkValue(), null,null, false});
                        i++;
                        continue;
                    }
                    // Roles are matched by the primary key of the data item's "defroleid".
                    if(defRoles[i].getPkValue().equals(dataList.get(j).getDynamicObject("defroleid").getPkValue())){
                        DynamicObject data = dataList.get(j);
                        DynamicObjectCollection handerCols = this.createHanders(dataList.get(j));
                        setter.addRow(new Object[]{data.getDynamicObject("defroleid").getPkValue(), data.getBigDecimal("roleweight"), handerCols, true});
                        i++;
                        j++;
                    }else{
                        setter.addRow(new Object[]{defRoles[i].getPkValue(), null,null, false});
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Converts the "handlerid" of each row in the data's "entryentity" into a multi-basedata row
     * typed like the first form row's "evaluaties". get(0) needs at least one entry row to exist
     * already.
     */
    private DynamicObjectCollection createHanders(DynamicObject data) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection baseCols = entryEntity.get(0).getDynamicObjectCollection("evaluaties");
        DynamicObjectCollection handerCols = new DynamicObjectCollection();
        DynamicObjectCollection cols = data.getDynamicObjectCollection("entryentity");
        cols.forEach(dy ->{
            DynamicObject handerDy = dy.getDynamicObject("handlerid");
            DynamicObject hander = new DynamicObject(baseCols.getDynamicObjectType());
            hander.set("fbasedataid", handerDy);
            hander.set("fbasedataid_id", handerDy.getPkValue());
            handerCols.add(hander);
        });
       return handerCols;
    }

    private DynamicObject[] getSelectCrossData(){
        Object customParam = this.getView().getFormShowParameter().getCustomParam("selectIds");

        // The parameter is written out and read back as JSON so its elements come back as Long,
        // whatever numeric type they were stored as.
        List<Long> selectIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        // Queried anew each time, once while building rows and again when packaging on confirm.
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryActObjByCrossId(selectIds.toArray());

    }
}

/*
 * List plugin for assessment schemes. It refuses to open when the upgrade parameter is set but the
 * update record is missing or not started, and it pins the seq, number and name columns. Each
 * page's period-cycle text is queried in one batch in beforePackageData and read per cell in
 * packageData. Clicking a scheme name is blocked while another user holds the modify lock on it.
 * The list refreshes after a successful stop or start, and a data-rule filter is added to every
 * query.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * @Description: 考核方案
 */
public class SchemeBaseInfoList extends HRDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(SchemeBaseInfoList.class);

    /**
     * Operation keys after which the list is refreshed.
     */
    private static final String STOP = "stop";
    private static final String START = "start";

    /**
     * 考核方案应用Service
     */
    private static final AssessSchemeApplicationService APP_SERVICE = AssessSchemeApplicationService.getInstance();

    /**
     * 数据升级参数Service
     */
    private static final UpgradeParamApplicationService UPGRADE_PARAM_APPLICATION_SERVICE =
        UpgradeParamApplicationService.getInstance();

    /**
     * This map belongs to this list instance. It is rebuilt in beforePackageData for
     * each page and read in packageData, so packageData depends on beforePackageData having run
     * first for the same rows.
     */
    private Map<Object, String> PERIOD_CYCLE_MAP;

    /**
     * 进入数据升级实施阶段前，不允许使用任何当前版本的功能。
     *
     * @param e 事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        final DynamicObject upgradeParamObj = UPGRADE_PARAM_APPLICATION_SERVICE.getUpgradeParam();
        // The update record is consulted only when this flag is true; otherwise the form opens
        // normally.
        boolean isupgrade = upgradeParamObj.getBoolean("isupgrade");
        if (isupgrade) { // 已升级
            // Looks up one update record in "epa_dynpermupdaterecord" by a fixed primary key.
            DynamicObject flagLogObj = BusinessDataServiceHelper.loadSingle(
                "epa_dynpermupdaterecord",
                new QFilter[]{new QFilter("id", "=", 1000000L)});
            // Opening is cancelled when the record is absent or its status is "-1" or empty; any
            // other status lets the form open.
            if (flagLogObj == null || "-1".equals(flagLogObj.getString("status")) || "".equals(
                flagLogObj.getString("status"))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString(
                    "功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，" + "数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。", "SchemeBaseInfoList_0",
                    "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 需要处理的列转为固定列
     *
     * @param args eventArgs
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList billList = this.getView().getControl("billlistap");
        List<String> fixedColumnList = Arrays.asList("fseq", "number", "name");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listFixedColumn = new ArrayList<>(10);
        // Every column is kept in its original order; only the three listed keys get fixed set to
        // true, and Map.replace changes nothing if a column map has no "fixed" entry.
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String)map.get("listFieldKey");
            if (fixedColumnList.contains(fieldKey)) {
                map.replace("fixed", Boolean.TRUE);
            }
            listFixedColumn.add(map);
        }
        billList.setListFieldsControlColumns(listFixedColumn);

    }

    /**
     * 重写packageData方法，处理考核周期类型列
     *
     * @param event 封装数据事件
     */
    @Override
    public void packageData(PackageDataEvent event) {
        DynamicObject rowData = event.getRowData();
        Object source = event.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            if (HRStringUtils.equals(columnDesc.getKey(), "periodcycletype")) {
                //按照考核方案主键获取考核周期类型
                event.setFormatValue(PERIOD_CYCLE_MAP.get(rowData.getPkValue()));
            }
        }
    }

    /**
     * 加载数据
     *
     * @param e 加载数据事件
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        // The cast assumes Long primary keys; the ids of the whole page go into one query instead
        // of one query per row.
        List<Long> idList =
            pageData.stream().map(data -> (Long)data.getPkValue()).collect(Collectors.toList());

        //批量查询考核方案及对应生效的考核周期
        DynamicObject[] periodCycles = APP_SERVICE.querySchemePeriodCycle(idList);

        // The map is keyed by scheme primary key and replaced for every page; Collectors.toMap
        // would throw IllegalStateException if the query returned the same key twice.
        PERIOD_CYCLE_MAP =
            Arrays.stream(periodCycles).collect(Collectors.toMap(DataEntityBase::getPkValue, periodCycle -> {
                DynamicObjectCollection periodConfEntry = periodCycle.getDynamicObjectCollection("periodconfentity");
                StringBuilder periodCycleInfo = new StringBuilder();
                // Cycle-type names are joined with '-' in entry order, e.g. entries named Year and
                // Quarter give "Year-Quarter"; a scheme with no entries gets "".
                for (int i = 0; i < periodConfEntry.size(); i++) {
                    periodCycleInfo.append(periodConfEntry.get(i).getString("pcycletype.name"));
                    if (i != periodConfEntry.size() - 1) {
                        periodCycleInfo.append('-');
                    }
                }
                return periodCycleInfo.toString();
            }));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals(fieldName, "name")) {
            // The clicked row is the focused row, so its primary key identifies the scheme to
            // check.
            Long scheme = (Long)this.getFocusRowPkId();

            StringBuilder errMsg = new StringBuilder();
            //检查单据是否存在加锁
            DataMutex dataMutex = DataMutex.create();
            try {
                Map<String, String> map;
                // Reads the holder of the "modify" mutex on this scheme id for entity
                // "epa_scheme"; a null map means no lock is held.
                map = dataMutex.getLockInfo(String.valueOf(scheme), MutexHelper.getMutexGroupId("epa_scheme", "modify"),
                    "epa_scheme");
                // A lock held by the current user does not block the click; only another user's
                // lock does.
                if (map != null && !RequestContext.get().getUserId().equals(map.get("userid"))) {
                    //获取加锁人信息
                    MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
                    // Long.parseLong throws NumberFormatException if the stored user id is not
                    // numeric.
                    long userId = Long.parseLong(map.get("userid"));
                    Map<Object, DynamicObject> cacheUserObjs =
                        BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
                    DynamicObject userObj = cacheUserObjs.get(userId);
                    // The holder's name goes into the message when the user is found in the cache;
                    // otherwise a message without a name is shown.
                    if (userObj != null) {
                        errMsg.append(ResManager.loadKDString("%1$s正在PC端编辑该记录，"
                            + "请稍后再试或联系系统管理员。", "SchemeBaseInfoList_1",
                            "opmc-epa-formplugin", new Object[]{userObj.getString("name")}));
                    } else {
                        errMsg.append(ResManager.loadKDString("正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                            "SchemeBaseInfoList_2", "opmc-epa-formplugin", new Object[0]));
                    }
                    this.getView().showErrorNotification(errMsg.toString());
                    args.setCancel(true);
                }
            } finally {
                // Closing in finally releases the mutex handle even if the lock lookup throws; a
                // failure to close is only logged.
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    LOGGER.error(e.getMessage());
                }
            }
            // For the name field, super runs whether or not the click was cancelled above; clicks
            // on other fields never reach super.
            super.billListHyperLinkClick(args);
        }
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        //批量后刷新列表
        if ((STOP.equals(operateKey) || START.equals(operateKey)) && operationResult.isSuccess()) {

            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //设置数据范围过滤
        e.getQFilters().add(DataValidateServiceHelper.getDataRule("epa_scheme", "47150e89000000ac", new HashMap<>()));
    }

}

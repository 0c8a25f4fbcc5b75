/*
 * Shows the outcome of a bulk action on evaluation objects (urge, start confirmation or reconfirm)
 * and can export that outcome to Excel. Both the show path and the export path read the custom
 * parameters "operationType" and "resultDate"; "resultDate" holds a "data" map with the counts, an
 * "id" array and a "failMessageMap" keyed by id. When the form opens, afterCreateNewData fills the
 * three count labels and at most five failure labels. When the exportexcel operation runs, it
 * builds one row per id and sends a download action to the client. Each path queries the
 * evaluation objects by id to get their file name and bill number.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

import org.apache.commons.collections.MapUtils;

public class ConfirmTplPlugin extends AbstractBasePlugIn {

	private static final Log LOG = LogFactory.getLog(ConfirmTplPlugin.class);
	/**
	 * Raw operation-type codes; getExportData maps each one to a localized name for the first
	 * export column.
	 */
	private static final String CONFIRM_URGE = "confirm_urge";
	private static final String CONFIRM_STARTUP = "confirm_startup";
	private static final String CONFIRM_RECONFIRM = "confirm_reconfirm";

	private static final String EXPORT_EXCEL = "exportexcel";
	/**
	 * This key is shared by the export header and every data row, so the status column and its
	 * values line up.
	 */
	private static final String IS_SUCCESS = "isSuccess";
	/**
	 * The row number is appended to this prefix, so the first failure goes to control "labelap11",
	 * then "labelap12", up to "labelap15".
	 */
	private static final String LABELAP1 = "labelap1";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		JSONObject resultData = (JSONObject) parameter.getCustomParam("resultDate");
		if (Objects.isNull(resultData)) {
			return;
		}
		// operationType is only checked for presence here; its value is used when exporting.
		String operationType = (String) parameter.getCustomParam("operationType");
		if (StringUtils.isEmpty(operationType)) {
			return;
		}

		this.setModelContentByStartTask(MapUtils.getMap(resultData, "data"));
	}

	private void setModelContentByStartTask(Map<String, Object> data) {
		// MapUtils.getInteger yields null for a missing key, and setNull2Zero then shows it as
		// "0".
		Integer totalcount = MapUtils.getInteger(data, "totalcount");
		Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
		Integer failcount = MapUtils.getInteger(data, "failcount");

		Label totalnumlap = this.getControl("totalnumlap");
		totalnumlap.setText(this.setNull2Zero(totalcount));

		Label sucessnumlab = this.getControl("sucessnumlab");
		sucessnumlab.setText(this.setNull2Zero(sucesscount));

		Label failnumlap = this.getControl("failnumlap");
		failnumlap.setText(this.setNull2Zero(failcount));

		// 赋值操作label 前5个
		Long[] evaObjIds =
				((JSONArray) data.get("id")).toArray(new Long[0]);
		Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");
		// Indexing the queried objects by id lets the loop below follow the order of the id array
		// rather than the order of the query result.
		Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
		DynamicObject[] evaObjs =
				EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evaObjIds));
		for (DynamicObject evaObj : evaObjs) {
			evaObjMap.put(evaObj.getLong("id"), evaObj);
		}
		// i is the next label slot and starts at 1. It only advances on a failure, so successful
		// ids take no slot.
		int i = 1;
		for (Long evaObjId : evaObjIds) {
			String errMsg = validateMap.get(evaObjId);
			if (errMsg != null) {
				DynamicObject evaObj = evaObjMap.get(evaObjId);
				String name = evaObj.getString("perffile.name");
				String number = evaObj.getString("perffile.billno");
				Label labelap1 = this.getControl(LABELAP1 + i);
				// Name and bill number are joined with no separator, then a full-width colon and
				// the message: name "A", bill number "P001" and message "X" give "AP001：X".
				labelap1.setText(MessageFormat.format("{0}{1}：{2}", name, number, errMsg));
				i++;
			}
			// After the fifth failure i becomes 6 and the loop stops; with fewer failures the
			// remaining labels keep their design-time text.
			if (i > 5) {
				break;
			}
		}
	}

	private String setNull2Zero(Integer num) {
		return Objects.isNull(num) ? "0" : num.toString();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (EXPORT_EXCEL.equals(operateKey)) {
			this.exportExcel();
		}

	}

	private void exportExcel() {
		// The formatted current time fills {0} in the localized file name.
		String excelName = ResManager.loadKDString("引出列表_操作结果_{0}", "ConfirmTplPlugin_0",
				"opmc-epa-formplugin", HRDateTimeUtils.format(new Date()));
		List<HRExportHeadObject> headDataList = this.getExportHead();
		List<Map<String, Object>> exportDataList = this.getExportData();
		// On IOException the error is logged and shown to the user, and the url stays null, so no
		// download action is sent.
		String exportUrl = null;
		try {
			exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList,
					headDataList);
		} catch (IOException e) {
			LOG.error(e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("导出失败。", "ConfirmTplPlugin_10", "opmc-epa-formplugin"));
		}
		if (!HRStringUtils.isEmpty(exportUrl)) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			// Only a non-empty url reaches this point; the client downloads the file through the
			// "download" action.
			clientViewProxy.addAction("download", exportUrl);
		}
	}

	/**
	 * The column keys must match the keys that getExportData puts into each row map.
	 */
	private List<HRExportHeadObject> getExportHead() {
		List<HRExportHeadObject> headDataList = new ArrayList<>();
		headDataList.add(new HRExportHeadObject("operateKey",
				ResManager.loadKDString("操作信息", "ConfirmTplPlugin_1", "opmc-epa-formplugin")));
		headDataList.add(new HRExportHeadObject(IS_SUCCESS,
				ResManager.loadKDString("状态", "ConfirmTplPlugin_2", "opmc-epa-formplugin")));
		headDataList.add(new HRExportHeadObject("return_str",
				ResManager.loadKDString("处理结果", "ConfirmTplPlugin_3", "opmc-epa-formplugin")));

		return headDataList;
	}

	private List<Map<String, Object>> getExportData() {
		List<Map<String, Object>> exportDataList = new ArrayList<>(10);

		FormShowParameter parameter = this.getView().getFormShowParameter();
		String operationType = (String) parameter.getCustomParam("operationType");
		// An operation type matching none of the three codes is exported as the raw code.
		if (HRStringUtils.equals(operationType, CONFIRM_URGE)) {
			operationType = ResManager.loadKDString("催办", "ConfirmTplPlugin_4",
					"opmc-epa-formplugin");
		} else if (HRStringUtils.equals(operationType, CONFIRM_STARTUP)) {
			operationType = ResManager.loadKDString("启动确认", "ConfirmTplPlugin_5",
					"opmc-epa-formplugin");
		} else if (HRStringUtils.equals(operationType, CONFIRM_RECONFIRM)) {
			operationType = ResManager.loadKDString("再次发起", "ConfirmTplPlugin_6",
					"opmc-epa-formplugin");
		}

		JSONObject resultDate = (JSONObject) parameter.getCustomParam("resultDate");

		Map<String, Object> data = MapUtils.getMap(resultDate, "data");

		Long[] evaObjIds =
				((JSONArray) data.get("id")).toArray(new Long[0]);
		Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");
		Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
		DynamicObject[] evaObjs =
				EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evaObjIds));
		for (DynamicObject evaObj : evaObjs) {
			Long objId = evaObj.getLong("id");
			evaObjMap.put(objId, evaObj);
		}
		// Every id gets a row, including successes. The default "success" status and message are
		// replaced only when failMessageMap has an entry for that id.
		for (Long evaObjId : evaObjIds) {
			DynamicObject evaObj = evaObjMap.get(evaObjId);
			String name = evaObj.getString("perffile.name");
			String number = evaObj.getString("perffile.billno");

			Map<String, Object> row = new HashMap<>(16);
			row.put("operateKey", operationType);
			String isSuccessStr =
					ResManager.loadKDString("成功", "ConfirmTplPlugin_7", "opmc-epa-formplugin");
			String isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number,
					ResManager.loadKDString("操作成功", "ConfirmTplPlugin_8", "opmc-epa-formplugin"));
			String errMsg = validateMap.get(evaObjId);
			if (errMsg != null) {
				isSuccessStr =
						ResManager.loadKDString("失败", "ConfirmTplPlugin_9", "opmc-epa-formplugin");
				isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number, errMsg);
			}
			row.put(IS_SUCCESS, isSuccessStr);
			row.put("return_str", isSuccessMsg);
			exportDataList.add(row);
		}
		return exportDataList;
	}

	/**
	 * A shared singleton is created when the class initializes, so both query paths use the same
	 * service instance.
	 */
	private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
			ActivityEvaluationObjectDomainService.getInstance();
}

/*
 * Fills one result dialog for either a task start or a task validation, chosen by the
 * "operationType" show parameter. "starttask" selects the start layout, which includes a
 * suspension count; any other non-empty value selects the validation layout, whose labels carry a
 * "val" prefix. Both paths first switch section and button visibility, then write the counts from
 * the "data" map of "resultDate". They then add labels for up to three failure entries to
 * "detalflex", hiding the partition and "query more" areas when there are no failures. Button
 * operations set flags in the parent view's page cache or open the full error list in a modal
 * form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 启动任务或验证任务的结果弹窗
 */
public class EvaluatedModelPlugin extends AbstractBasePlugIn {

	/**
	 * Text alignment applied to every generated failure label.
	 */
	private static final String LEFT = "left";
	private static final String DONOTHING_COMFIRM ="donothing_comfirm";
	private static final String DONOTHING_GOQUERY ="donothing_goquery";
	private static final String DONOTHING_SETDEALER ="donothing_setdealer";
	private static final String DONOTHING_QUERYMORE ="donothing_querymore";


	/**
	 * Both "resultDate" and a non-empty "operationType" are required; if either is missing, no
	 * control is changed.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		JSONObject resultDate = (JSONObject)parameter.getCustomParam("resultDate");
		if(Objects.isNull(resultDate)) {
			return;
		}

		String operationType = (String)parameter.getCustomParam("operationType");
		if(StringUtils.isEmpty(operationType)){
			return;
		}

		// Only an exact "starttask" match picks the start layout; every other value falls through
		// to the validation layout.
		if("starttask".equals(operationType)){
			setModelContentByStartTask(MapUtils.getMap(resultDate, "data"),operationType);
		}else{
			setModelContentByValTask(MapUtils.getMap(resultDate, "data"),operationType);
		}
	}

	/**
	 * Validation variant: it has no suspension count and writes to the "val"-prefixed labels, but
	 * handles the failure list like the start variant.
	 */
	private void setModelContentByValTask(Map data, String operationType) {
		// Runs before the failure list is checked, because the empty-list branch below must be
		// able to hide "partitionflex" after this call has shown it.
		setModelContentVisible(operationType);
		Integer totalcount = MapUtils.getInteger(data, "totalcount");
		Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
		Integer failcount = MapUtils.getInteger(data, "failcount");

		Label totalnumlap = getControl("valtotalnumlap");
		totalnumlap.setText(setNull2Zero(totalcount));

		Label sucessnumlab = getControl("valsucessnumlab");
		sucessnumlab.setText(setNull2Zero(sucesscount));

		Label failnumlap = getControl("valfailnumlap");
		failnumlap.setText(setNull2Zero(failcount));

		Container flexPanelAp = getControl("detalflex");
		List<Map<String, String>> failList = (List<Map<String, String>>)data.get("failList");
		// A null or empty list hides both the "query more" row and the partition, then returns
		// without adding labels.
		if (CollectionUtils.isEmpty(failList)){
			getView().setVisible(Boolean.FALSE, new String[] {"querymoreflex"});
			getView().setVisible(Boolean.FALSE, new String[] {"partitionflex"});
			return;
		}
		List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
		// At most three entries are rendered: for example, 4 failures give 3 labels and a visible
		// "querymoreflex", while 2 failures give 2 labels and a hidden one.
		int  size = failList.size()>=3?3:failList.size();
		getView().setVisible(failList.size()>3, new String[] {"querymoreflex"});
		for (int index = 0; index < size; index++) {
			Map<String, String> failMsg = failList.get(index);
			String name = String.format("%s ( %s )：%s ", failMsg.get("dealername"), failMsg.get("dealernum"), failMsg.get("detail"));
			LabelAp orgFieldAp = createColorLabelField("detaillab"+index, name, "100%",13, "#666666","400");
			controls.add(orgFieldAp.createControl());
		}
		flexPanelAp.addControls(controls);
	}

	/**
	 * Start variant: it fills four counts, including "suspendcount", then renders failures the
	 * same way as the validation variant.
	 */
	private void setModelContentByStartTask(Map<String, Object> data, String operationType) {
		setModelContentVisible(operationType);
		Integer totalcount = MapUtils.getInteger(data, "totalcount");
		Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
		Integer failcount = MapUtils.getInteger(data, "failcount");
		Integer suspendcount = MapUtils.getInteger(data, "suspendcount");

		Label totalnumlap = getControl("totalnumlap");
		totalnumlap.setText(setNull2Zero(totalcount));

		Label sucessnumlab = getControl("sucessnumlab");
		sucessnumlab.setText(setNull2Zero(sucesscount));

		Label failnumlap = getControl("failnumlap");
		failnumlap.setText(setNull2Zero(failcount));

		Label suspendnumlab = getControl("suspendnumlab");
		suspendnumlab.setText(setNull2Zero(suspendcount));

		Container flexPanelAp = getControl("detalflex");
		List<Map<String, String>> failList = (List<Map<String, String>>)data.get("failList");
		// Same empty-list rule as the validation path, overriding the partition visibility set at
		// the top of this method.
		if (CollectionUtils.isEmpty(failList)){
			getView().setVisible(Boolean.FALSE, new String[] {"querymoreflex"});
			getView().setVisible(Boolean.FALSE, new String[] {"partitionflex"});
			return;
		}
		List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
		int  size = failList.size()>=3?3:failList.size();
		getView().setVisible(failList.size()>3, new String[] {"querymoreflex"});
		for (int index = 0; index < size; index++) {
			Map<String, String> failMsg = failList.get(index);
			String name = String.format("%s ( %s )：%s ", failMsg.get("dealername"), failMsg.get("dealernum"), failMsg.get("detail"));
			LabelAp orgFieldAp = createColorLabelField("detaillab"+index, name, "100%",13, "#666666","400");
			controls.add(orgFieldAp.createControl());
		}
		flexPanelAp.addControls(controls);
	}

	/**
	 * Exactly one of "starttaskflex" and "validatetaskflex" ends up visible, each with its own
	 * buttons. "partitionflex" is shown in both cases and may be hidden later by the caller.
	 */
	private void setModelContentVisible(String operationType) {
		if("starttask".equals(operationType)){
			getView().setVisible(Boolean.TRUE, "starttaskflex","partitionflex","btniknow");
			getView().setVisible(Boolean.FALSE, "validatetaskflex", "btnok","btncancel");
		}else{
			getView().setVisible(Boolean.TRUE, "validatetaskflex", "partitionflex","btnok","btncancel");
			getView().setVisible(Boolean.FALSE, "starttaskflex","btniknow");
		}
	}

	/**
	 * Null counts display as "0".
	 */
	private String setNull2Zero(Integer num) {
		return Objects.isNull(num)?"0":num.toString();
	}

	/**
	 * Same label metadata as in the simpler dialog, but with 50px left padding and 30px right
	 * padding.
	 */
	public LabelAp createColorLabelField(String id, String name, String width,int fontSize,String color,String fontWeight) {
		LabelAp labelAp = new LabelAp();
		labelAp.setId(id);
		labelAp.setKey(id);
		labelAp.setName(new LocaleString(name));
		labelAp.setBackColor("#ffffff");
		labelAp.setTextAlign(LEFT);
		labelAp.setFontSize(fontSize);
		labelAp.setForeColor(color);
		labelAp.setWidth(new LocaleString(width));
		labelAp.setAutoTextWrap(true);
		Style style = new Style();
		Padding padding = new Padding();
		padding.setTop("5px");
		padding.setLeft("50px");
		padding.setRight("30px");
		padding.setBottom("5px");
		style.setPadding(padding);
		labelAp.setStyle(style);
		labelAp.setFontWeight(fontWeight);
		labelAp.setShrink(0);
		return labelAp;
	}

	/**
	 * Each flag is the string "1" placed in the parent view's page cache. The parent can tell
	 * which button was pressed by which key is present: "startType", "goquery" or "setdealter".
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case DONOTHING_COMFIRM:
			getView().getParentView().getPageCache().put("startType", "1");
			break;
		case DONOTHING_GOQUERY:
			getView().getParentView().getPageCache().put("goquery", "1");
			break;
		case DONOTHING_SETDEALER:
			getView().getParentView().getPageCache().put("setdealter", "1");
			break;
		// "Query more" opens the error-list modal instead of adding the remaining entries in
		// place.
		case DONOTHING_QUERYMORE:
			setDetalflexContent();
			break;	
		default:
			break;
		}
	}

	private void setDetalflexContent() {
		showErrorResultInfo();
	}

	/**
	 * The modal receives the unchanged "resultDate" object, including the full failure list, not
	 * only the three entries shown here.
	 */
	private void showErrorResultInfo(){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_errorresultinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("resultDate",getView().getFormShowParameter().getCustomParam("resultDate"));
		getView().showForm(showParameter);
	}

	private void setDetalflexContent(Map<String, Object> data) {
		Container flexPanelAp = getControl("detalflex");
		List<Map<String, String>> failList = (List<Map<String, String>>)data.get("failList");
		if (CollectionUtils.isEmpty(failList)){ return;	}
		getView().setVisible(Boolean.FALSE, new String[] {"querymoreflex"});
		List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
		for (int index = 3; index < failList.size(); index++) {
			Map<String, String> failMsg = failList.get(index);
			String name = String.format("%s ( %s )：%s ", failMsg.get("dealername"), failMsg.get("dealernum"), failMsg.get("detail"));
			LabelAp orgFieldAp = createColorLabelField("detaillab"+index, name, "100%",13, "#666666","400");
			controls.add(orgFieldAp.createControl());
		}
		flexPanelAp.addControls(controls);
	}
}

/*
 * Shows the result counts of a task-start run in a dialog and passes the user's button choice back
 * to the page that opened it. When new data is created, the dialog reads the "resultDate" JSON
 * object from the show parameters and takes its "data" map. From that map it hides the failure and
 * suspension sections when their counts are zero or absent, then fills the four count labels. It
 * also adds generated labels for at most three failure entries to the "detalflex" container.
 * Button operations either set flags in the parent view's page cache or open the
 * "epa_errorresultinfo" form modally with the same resultDate.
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

import org.apache.commons.collections.MapUtils;

public class EvaluatedModelNewPlugin extends AbstractBasePlugIn {

	private static final String LEFT = "left";
	private static final String DONOTHING_COMFIRM ="donothing_comfirm";
	private static final String DONOTHING_GOQUERY ="donothing_goquery";
	private static final String DONOTHING_QUERYMORE ="donothing_querymore";

	/**
	 * Returns without touching any control when the opener passed no "resultDate", so the dialog
	 * then shows only what its layout defines.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		JSONObject resultDate = (JSONObject)parameter.getCustomParam("resultDate");
		if(Objects.isNull(resultDate)) {
			return;
		}
		// The counts and the failure list are read from the "data" entry of the payload, not from
		// its top level.
		setModelContentByStartTask(MapUtils.getMap(resultDate, "data"));
	}

	/**
	 * Visibility is settled first, then the counts, then the failure details, all from the one
	 * data map.
	 */
	private void setModelContentByStartTask(Map<String, Object> data) {
		// MapUtils.getInteger accepts a Number or a parsable String and yields null when the key
		// is absent or the value cannot be parsed.
		Integer totalcount = MapUtils.getInteger(data, "totalcount");
		Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
		Integer failcount = MapUtils.getInteger(data, "failcount");
		Integer suspendcount = MapUtils.getInteger(data, "suspendcount");
		setModelContentVisible(failcount, suspendcount);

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
		List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
		// Caps the generated labels at three: a list of 5 gives size 3 with "querymoreflex" shown,
		// while a list of exactly 3 gives size 3 with it hidden.
		int  size = failList.size()>=3?3:failList.size();
		getView().setVisible(failList.size()>3, "querymoreflex");
		for (int index = 0; index < size; index++) {
			Map<String, String> failMsg = failList.get(index);
			// Each line reads "name ( number )：detail", using a full-width colon and a trailing
			// space.
			String name = String.format("%s ( %s )：%s ", failMsg.get("dealername"), failMsg.get("dealernum"), failMsg.get("detail"));
			// Ids run detaillab0 to detaillab2, so each generated label gets a distinct key inside
			// the container.
			LabelAp orgFieldAp = createColorLabelField("detaillab"+index, name, "100%",13, "#666666","400");
			controls.add(orgFieldAp.createControl());
		}
		flexPanelAp.addControls(controls);
	}

	/**
	 * Only hides controls and never shows them, so a non-zero count leaves its section as the
	 * layout defines it; a null count is treated the same as 0.
	 */
	private void setModelContentVisible(Integer failcount, Integer suspendcount) {
		if(null == failcount || failcount.intValue() ==0) {
			getView().setVisible(Boolean.FALSE, new String[] {"faillabeltxt","failnumlap", "btnok", "failap", "detalflexoutarea"});
		}
		if(null == suspendcount || suspendcount.intValue() ==0) {
			getView().setVisible(Boolean.FALSE, new String[] {"suspendlabeltxt","suspendlabeltxt2","suspendnumlab", "goquerybtn", "successap"});
		}
	}

	/**
	 * Turns a missing count into the text "0"; for example 7 becomes "7".
	 */
	private String setNull2Zero(Integer num) {
		return Objects.isNull(num)?"0":num.toString();
	}

	/**
	 * Builds label metadata with a white background, left alignment and text wrapping. Padding is
	 * 5px top and bottom, 30px left and 10px right, and flex shrink is 0 so long texts wrap
	 * instead of being squeezed.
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
		padding.setLeft("30px");
		padding.setRight("10px");
		padding.setBottom("5px");
		style.setPadding(padding);
		labelAp.setStyle(style);
		labelAp.setFontWeight(fontWeight);
		labelAp.setShrink(0);
		return labelAp;
	}

	/**
	 * The flags are stored as the string "1" in the parent view's page cache so that the parent
	 * can read them after this dialog acts.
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
		// This key opens the full error list in a separate modal form instead of expanding the
		// three labels here.
		case "query_detal":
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
	 * Forwards the same resultDate object that this dialog received, so the modal works from
	 * identical data.
	 */
	private void showErrorResultInfo(){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_errorresultinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("resultDate",getView().getFormShowParameter().getCustomParam("resultDate"));
		getView().showForm(showParameter);
	}
}

/*
 * Shows the result of a batch operation, with total, success and failure counts passed by the
 * parent as custom parameters. The fail parameter is a JSON array of messages, and one label per
 * message is built at runtime. Labels are filled only when that parameter is non-empty; otherwise
 * they keep their designed text. The OK button only closes the dialog.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * opmc-epa-formplugin
 * 批量操作结果的提示弹窗界面，失败原因列表为动态布局
 * 
 */
public class EvaluateOverallBatchTipsEdit extends HRDataBaseEdit {
	private static final String SUCCESSAP = "successap";
	private static final String TOTAL = "total";
	private static final String SUCCESS = "success";
	private static final String FAIL = "fail";
	private static final String OK = "ok";
	/**
	 * Key of the container whose metadata is rebuilt to hold one label per failure message.
	 */
	private static final String ERRORAP = "errorap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{OK});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter paramter = this.getView().getFormShowParameter();
		// The counts are cast to Integer and unboxed, so the parent must pass both as integers.
		int total = (Integer) paramter.getCustomParam("total");
		int success = (Integer) paramter.getCustomParam("success");
		String failStr = (String)paramter.getCustomParam("fail");

		if(!HRStringUtils.isEmpty(failStr)){
			@SuppressWarnings("unchecked")
			List<String> failList = JSON.parseObject(failStr, List.class);

			// 总计
			Label totalLabel = this.getView().getControl(TOTAL);
			totalLabel.setText(String.valueOf(total));
			// 成功
			if(success==0){
				this.getView().setVisible(Boolean.FALSE, SUCCESSAP);
			}else{
				Label succLabel = this.getView().getControl(SUCCESS);
				succLabel.setText(String.valueOf(success));
			}
			// 失败
			Label failLabel = this.getView().getControl(FAIL);
			// The failure count comes from the number of messages, not from total minus success;
			// with a total of 5, 3 successes and two messages, it shows 2.
			failLabel.setText(String.valueOf(failList.size()));

			// 设置失败原因列表
			this.renderFailInfo(failList);
		}


	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		// 点击 确定 按钮时
		if (HRStringUtils.equals(key, OK)) {
			this.getView().close();
		}

	}
	
	/**
	 * Builds new metadata for the errorap panel, a wrapping column of fixed 360px by 126px, adds
	 * one grey 14-point wrapping label per message, and pushes the generated control to the view
	 * so the designed panel content is replaced.
	 */
	private void renderFailInfo(List<String> failList) {
		FlexPanelAp errorAp = new HRFlexPanelAp.Builder(ERRORAP).setDirection("column").setAlignItems("stretch").setJustifyContent("flex-start").setWidth("360px").setHeight("126px")
				.setMarginLeft("64px").setMarginRight("35px").setMarginTop("8px").setWrap(true).setGrow(1).setShrink(0).build();

		for(int i=0;i<failList.size();i++){
			String failMsg = failList.get(i);
			LabelAp errorItemAp = new LabelAp();

			// Index-based keys fail_0, fail_1 and so on keep each label key unique within the
			// panel.
			String nameId ="fail_"+i;
			errorItemAp.setId(nameId);
			errorItemAp.setKey(nameId);
			errorItemAp.setName(new LocaleString(failMsg));
			errorItemAp.setFontSize(14);
			errorItemAp.setForeColor("#999999");
			errorItemAp.setAutoTextWrap(true);
			errorItemAp.setParentId(ERRORAP);

			errorAp.getItems().add(errorItemAp);
		}

		this.getView().updateControlMetadata(errorAp.getKey(), errorAp.createControl());
	}
}

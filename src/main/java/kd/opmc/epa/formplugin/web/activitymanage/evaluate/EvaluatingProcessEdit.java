/*
 * Fills an evaluation record's edit page and lets the user switch between its evaluation steps.
 * Before binding, it fills the header labels from the person, employee and post fields. It writes
 * each "evalflowentry" row's step name and status into that step's label pair, hides the step
 * containers that have no row, and loads step 1's runtime page. A click on a step container or on
 * either of its labels is turned into a "flow_n" key. The clicked container then gets a border,
 * the matching tab is activated, and the page for row n-1 is loaded into "flowpage"+n.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * 考核流程编辑页面
 */
public class EvaluatingProcessEdit extends HRDataBaseEdit {
	/**
	 * Position i is the container for step i+1. click parses the "_n" suffix back into a 1-based
	 * step number.
	 */
	private final static String[] TAB_CONTAIN = {"flow_1", "flow_2", "flow_3", "flow_4", "flow_5", "flow_6", "flow_7", "flow_8", "flow_9", "flow_10"};
	/**
	 * Name and status label pairs in step order. Entry i uses positions i*2 and i*2+1, so each
	 * of the ten steps has its own pair here.
	 */
	private final static String[] FLOW_CONTAIN_SUB = {"flowname_1", "flowstatus_1", "flowname_2", "flowstatus_2", "flowname_3", "flowstatus_3",
			"flowname_4", "flowstatus_4", "flowname_5", "flowstatus_5", "flowname_6", "flowstatus_6", "flowname_7", "flowstatus_7",
			"flowname_8", "flowstatus_8", "flowname_9", "flowstatus_9", "flowname_10", "flowstatus_10"};

	@Override
	public void initialize() {
		super.initialize();
		// 初始化监听
		addClickListeners(TAB_CONTAIN);
		// The step labels are registered as well, so clicking a step's name or status acts like
		// clicking its container.
		addClickListeners(FLOW_CONTAIN_SUB);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		// The cast expects every clicked source to be a TipsSupport control. Every registered key
		// has the form prefix_n, so the split always gives two parts.
		String key = ((TipsSupport) source).getKey();
		String[] split = key.split("_");
		if ("flowstatus".equals(split[0]) || "flowname".equals(split[0])) {
			// For example, "flowstatus_3" becomes ["flow","3"], so a label click ends up on the
			// same step as a click on "flow_3".
			split[0] = "flow";
		}
		//变更向导样式
		boolean success = switchWizard(split);
		// switchWizard returns true on every path, so the page load always follows the restyle.
		if (success) {
			//显示对应的流程环节的页签
			showTabPageByEvalFlow(Integer.parseInt(split[1]));
		}

	}

	//显示对应的流程环节的页签
	private void showTabPageByEvalFlow(int clickIdx) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("evalflowentry");
		// clickIdx is 1-based. With 3 entry rows, a click on flow_5 has no row behind it and
		// returns before any page loads. With no rows, the default load of step 1 also returns
		// here.
		if (clickIdx > entryEntity.size()) {
			return;
		}
		// Turns the 1-based step number into the 0-based row index.
		DynamicObject flowEntry = entryEntity.get(clickIdx - 1);
		showTabPage(flowEntry.getDynamicObject("evalflowru").getLong("id"), clickIdx);
	}


	private void showTabPage(Long flowRu, int idx) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epa_evaluatingprocessnode");
		// FLOW_RU_ID is the custom parameter that EvaluatingProcessFlowPlugin reads to load its
		// nodes.
		showParameter.setCustomParam("FLOW_RU_ID", flowRu);
		showParameter.setCustomParam("SHOW_TAB_IDX", idx);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Each step opens into its own container "flowpage"+idx, so the pages of different steps
		// do not replace one another.
		showParameter.getOpenStyle().setTargetKey("flowpage" + idx);
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

	//变更向导
	private boolean switchWizard(String[] split) {
		Tab tabAp = this.getView().getControl("tabap");
		for (String tab : TAB_CONTAIN) {
			//收集需要进行变更的参数以及范围
			boolean isSelected = HRStringUtils.equals(tab, split[0] + "_" + split[1]);
			Map<String, Object> stepLabMap = new HashMap<>(16);
			Map<String, Object> style =  new HashMap<>(16);
			Map<String, Object> rBorder =  new HashMap<>(16);
			// The selected container gets a 2px theme-coloured border. All other containers get an
			// empty value, which clears the border of an earlier selection. The value is nested as
			// s, then b, then b in the metadata map.
			rBorder.put("b", isSelected ? "2px_solid_themeColor" : "");
			style.put("b", rBorder);
			stepLabMap.put("s", style);
			this.getView().updateControlMetadata(tab, stepLabMap);
		}
		// The tab key is built from the normalized parts, so ["flow","3"] activates "flowtab_3".
		tabAp.activeTab(split[0] + "tab" + "_" + split[1]);
		return true;
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
	}

	@Override
	public void beforeBindData(EventObject evt) {
		// Runs in this order: the header, then the step labels and visibility, then the default
		// page for step 1.
		super.beforeBindData(evt);
		//展示头像信息部分
		showHeadInfo();
		//展示考核环节
		showFlowEntryInfo();
		//默认展示的第1个页签
		showTabPageByEvalFlow(1);
	}

	//展示考核环节部分
	private void showFlowEntryInfo() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("evalflowentry");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The label writes run between beginInit and endInit, so the model is in init mode for the
		// whole loop.
		model.beginInit();
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject flowEntry = entryEntity.get(i);
			//流程运行时
			DynamicObject flowRu = flowEntry.getDynamicObject("evalflowru");
			//考核环节
			setLabelText(FLOW_CONTAIN_SUB[i * 2], flowEntry.getDynamicObject("evalflowdef").getString("name"));
			//考核环节状态
			String procStatus = flowRu.getString("procstatus");
			// If the status code matches no enum value, the name label is still set and the status
			// label is left unchanged.
			FlowRuProcStatusEnum flowRuProcStatusByCode = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus);
			if (HRObjectUtils.isEmpty(flowRuProcStatusByCode)) {
				continue;
			}
			// For row index 2, the name goes to FLOW_CONTAIN_SUB[4], "flowname_3", and the status
			// goes to [5], "flowstatus_3", shown in full-width parentheses. This expects at most
			// ten rows, matching the ten label pairs.
			setLabelText(FLOW_CONTAIN_SUB[i * 2 + 1], "（" + flowRuProcStatusByCode.getText() + "）");
			setProcStatusColour(flowRuProcStatusByCode.getColour(), FLOW_CONTAIN_SUB[i * 2 + 1]);
		}
		// With 4 rows, this hides flow_5 through flow_10.
		for (int i = entryEntity.size(); i < TAB_CONTAIN.length; i++) {
			this.getView().setVisible(false, TAB_CONTAIN[i]);
		}
		model.endInit();
		// Refreshes the "assflowap" area so the label, colour and visibility changes appear.
		this.getView().updateView("assflowap");
	}

	//流程状态标题变色
	private void setProcStatusColour(String colour, String updateControl) {
		Map<String, Object> fieldMap = new HashMap<>(16);
		Map<String, Object> style = new HashMap<>(16);
		// "fc" takes the font colour from the status enum, and an empty style map is sent under
		// "s".
		fieldMap.put("fc", colour);
		fieldMap.put("s", style);
		this.getView().updateControlMetadata(updateControl, fieldMap);
	}

	//展示头像信息部分
	private void showHeadInfo() {
		IFormView view = this.getView();
		DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
		//设置图标
		Image image = view.getControl("headsculpture");
		String headSculpture = dynamicObject.getString("person.headsculpture");
		// With no stored image path, the image control keeps its default.
		if (!HRStringUtils.isEmpty(headSculpture)) {
			image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
		}
		//设置标题
		setLabelText("objname", dynamicObject.getString("person.name"), "objname");
		// Passing the label's own key hides the label itself when its value is empty.
		setLabelText("objnumber", dynamicObject.getString("person.number"), "objnumber");
		setLabelText("headassgroup", dynamicObject.getString("assgroup.name"), "headassgroup");
		setLabelText("headlaborrelstatus", dynamicObject.getString("employee.laborrelstatus.name"), "headlaborrelstatus");
		//主岗岗位类型
		setLabelText("headpostype", dynamicObject.getString("empposrel.postype.name"), "headpostype");
		//设置信息(公司)、行政组织(行政组织)、绩效组织(绩效组织)、岗位、职位
		setLabelText("companylabel", dynamicObject.getString("affiliateadminorg.name"), "companyicon", "companylabel");
		setLabelText("adminorglabel", dynamicObject.getString("empposrel.adminorg.name"), "adminorgicon", "adminorglabel");
		setLabelText("perforglabel", dynamicObject.getString("perforg.name"), "perforgicon", "perforglabel");
		setLabelText("positionlabel", dynamicObject.getString("empposrel.position.name"), "positionicon", "positionlabel");
		setLabelText("joblabel", dynamicObject.getString("empposrel.job.name"), "jobicon", "joblabel");
	}

	/**
	 * 展示标题、为空则隐藏Areap
	 *
	 * @param key          标题key
	 * @param text         展示文本
	 * @param apKeys     如果文本为空需要隐藏的apKeys
	 */
	private void setLabelText(String key, String text, String... apKeys) {
		IFormView view = this.getView();
		Label label = view.getControl(key);
		// If the form has no control with this key, nothing is done.
		if (ObjectUtils.isEmpty(label)) {
			return;
		}
		if (HRStringUtils.isEmpty(text)) {
			label.setText("");
			// The areas are hidden only if keys are given and the first one is not null. The
			// step-label calls pass no keys, so an empty text there just clears the label.
			if (apKeys != null && apKeys.length > 0 && apKeys[0] != null) {
				this.getView().setVisible(Boolean.FALSE, apKeys);
			}
		} else {
			label.setText(text);
		}
	}

}

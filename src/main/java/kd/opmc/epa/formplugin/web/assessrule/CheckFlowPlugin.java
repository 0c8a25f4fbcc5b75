/*
 * Shows the validation results for an assessment form's processing flow, passed in by the opening
 * form. The custom parameter "checkFlowBos" is read after binding and turned into CheckFlowBo
 * objects. Each object becomes one row of "checkflowentryentity", holding its flow name, check
 * type, check object, classification and message.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

/**
 * 展示评估表单处理流程的校验规则插件
 *
 * 
 */
public class CheckFlowPlugin extends HRDataBaseEdit{

	private static final String ENTRY_ENTITY = "checkflowentryentity";//分录名称
	private static final String CHECK_TYPE = "checktype";//校验类型
	private static final String CHECK_OBJECT = "checkobject";//校验对象
	private static final String CHECK_CLASSIFY ="checkclassify";//校验分类
	private static final String CHECK_INFO ="checkinfo";//校验信息

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//获取页面参数
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The parameter must be present, because toJSONString is called on it directly. Going
		// through a JSON string converts the raw array into typed objects.
		JSONArray checkFlowBos = ((JSONArray)fsp.getCustomParam("checkFlowBos"));
		List<CheckFlowBo> checkFlowBoList = JSONObject.parseArray(checkFlowBos.toJSONString(), CheckFlowBo.class);
		addSchemeCard(checkFlowBoList);

	}

	//将处理流程校验问题展示到卡片中
	private void addSchemeCard(List<CheckFlowBo> cardBaseDataList) {
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

		// Existing rows are deleted first, so the entry holds only the rows from this parameter
		// even if binding runs again.
		model.deleteEntryData(ENTRY_ENTITY);

		//开始初始化
		model.beginInit();

		//批量增加分录行
		TableValueSetter tableValueSetter = new TableValueSetter();
		tableValueSetter.addField("flowname");
		tableValueSetter.addField(CHECK_TYPE);
		tableValueSetter.addField(CHECK_OBJECT);
		tableValueSetter.addField(CHECK_CLASSIFY);
		tableValueSetter.addField(CHECK_INFO);

		for (CheckFlowBo checkFlowBo : cardBaseDataList) {
			tableValueSetter.addRow(new Object[]{checkFlowBo.getFlowName(),checkFlowBo.getCheckType(),checkFlowBo.getCheckObject(),
					checkFlowBo.getCheckClassify(),checkFlowBo.getCheckInfo()});

		}
		// Rows are created in list order, so an empty list leaves the entry empty.
		model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);
		//结束初始化
		model.endInit();
		this.getView().updateView(ENTRY_ENTITY);

	}

}

/*
 * Runs as an area-picking dialog for a parent form that keeps area rows in "areaconfentry". When
 * the user opens the "areareg" lookup, the parent's rows are counted by area type, and any type
 * that has reached its limit is filtered out. Picking an area copies its name into "areacustname".
 * On "ok", a name already listed in the parent's page-cache entry "nameSet" cancels the operation.
 * Otherwise afterDoOperation returns the dialog's data entity to the parent, so the dialog needs a
 * parent view.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IAssessFormPlusMinusAreaConfService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.IntFormConstants;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * 新增区域插件
 *
 */
public class AddAreaDynamicPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener{
	
	/**
	 * Created once per class and passed to HRPlugInProxyFactory in beforeF7Select as the default
	 * service for the plus-minus area limit.
	 */
	private static final IAssessFormPlusMinusAreaConfService ASSESS_FORM_PLUS_MINUS_AREA_CONF_SERVICE = IAssessFormPlusMinusAreaConfService.getInstance();
	
	/**
	 * When the parent holds this many standard indicator rows, that area leaves the lookup. With 6
	 * rows, 6 >= 6, so it is excluded.
	 */
	private static final int NORMAL_THRESHOLD_SIZE_SIX =6;
	
	/**
	 * When the parent holds this many custom area rows, the custom area leaves the lookup. With 2
	 * rows it is hidden.
	 */
	private static final int CUSTOM_THRESHOLD_SIZE_TWO =2;
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The "areareg" control must be a BasedataEdit. Registering this plugin sends its lookup
		// opening through beforeF7Select below.
		BasedataEdit areaReg = (BasedataEdit) this.getControl("areareg");
		areaReg.addBeforeF7SelectListener(this);
	}

	@Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
        String name = this.getModel().getDataEntity().getString("areacustname");
        if(StringUtils.equals(key,"ok")){
            // The parent keeps its used area names as one string under "nameSet", turned back into
            // a set here. If the entered name is already among them, the "ok" operation is
            // cancelled.
            String nameString  = this.getView().getParentView().getPageCache().get("nameSet");
            Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
            if(nameSet.contains(name)){
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bc4\u4f30\u8868\u5355\u533a\u57df\u540d\u79f0\u4e0d\u80fd\u91cd\u590d\u3002", "AddAreaDynamicPlugin_0", "opmc-epa-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		String fieldKey = propertyChangedArgs.getProperty().getName();
		// Only the first change in the set is read. A cleared value returns early, so
		// "areacustname" keeps whatever it held.
		Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
		if (newValue == null) {
			return;
		}
		if ("areareg".equals(fieldKey)) {
			// The chosen area's name becomes the default custom name, which the user can still
			// edit.
			this.getModel().setValue("areacustname", ((DynamicObject)newValue).get("name"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args){
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if("ok".equals(operateKey)) {
			// Hands the whole data entity back to the parent view once "ok" has not been
			// cancelled.
			this.getView().returnDataToParent(getModel().getDataEntity());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String f7Name = beforeF7SelectEvent.getProperty().getName();
		if ("areareg".equals(f7Name)) {
			// Each parent row must carry an "areareg" value, since getPkValue is called on it
			// directly.
			DynamicObjectCollection areaConfEntry = this.getView().getParentView().getModel().getEntryEntity("areaconfentry");
			List<Long> idList = new ArrayList<>(10);
			int normSize = 0;
			int customSize = 0;
			int plusMinusSize = 0;
			for (DynamicObject row: areaConfEntry) {
				Long areaId = (Long)row.getDynamicObject("areareg").getPkValue();
				if (areaId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
					normSize++;
				} else if (areaId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
					plusMinusSize++;
				}else if (areaId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
					// The attachment area is excluded as soon as any parent row uses it, so it can
					// be added only once. Adding it again for later rows does not change the "not
					// in" filter.
					idList.add(AssessRuleConstants.ATTACH_AREA_PK);
				} else if (areaId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
					customSize++;;
				}
			}
			// 标准指标只能有6个
			if (normSize >= NORMAL_THRESHOLD_SIZE_SIX) {
				idList.add(AssessRuleConstants.NORM_INDCTR_AREA_PK);
			}
			// 自定义区域只能有2个
			if (customSize >= CUSTOM_THRESHOLD_SIZE_TWO) {
				idList.add(AssessRuleConstants.CUSTOM_AREA_PK);
			}
			// Builds a proxy for the named extension point, so a registered extension can supply
			// the plus-minus limit in place of the default service.
			HRPluginProxy<IAssessFormPlusMinusAreaConfService> pluginProxy = HRPlugInProxyFactory.create(ASSESS_FORM_PLUS_MINUS_AREA_CONF_SERVICE, IAssessFormPlusMinusAreaConfService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.IAssessFormPlusMinusAreaConfService#getPlusMinusAreaConfSize", null);
			List<Integer> plusMinusSizeList =  pluginProxy.callReplaceIfPresent(service -> service.getPlusMinusAreaConfSize());
			// The first list element is the limit. With a limit of 3 and 3 plus-minus rows, 3 >=
			// 3, so the area is hidden.
			if (plusMinusSize >= plusMinusSizeList.get(0)) {
				// 正负指标区域数量达到配置上限
				idList.add(AssessRuleConstants.PLUS_MINUS_AREA_PK);
			}
			// 员工意向区域
			idList.add(IntFormConstants.EMPCONF_PK);
			// 行动计划区域
			idList.add(IntFormConstants.ACTCONF_PK);
			// 面谈纪要区域
			idList.add(IntFormConstants.INTERCONF_PK);
			// 确认意向区域
			idList.add(IntFormConstants.SIGCONF_PK);

			// The four areas added just above are excluded every time, together with any type that
			// reached its limit.
			QFilter qFilter = new QFilter("id", "not in", idList);
			beforeF7SelectEvent.addCustomQFilter(qFilter);
		}
	}
}

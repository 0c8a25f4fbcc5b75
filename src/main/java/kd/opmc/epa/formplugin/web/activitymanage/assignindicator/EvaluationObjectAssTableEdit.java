/*
 * Renders the assessment-table area of an evaluation-object form and, on save, spreads a shared
 * assessment table to other evaluation objects. After data binding, showAssTableView builds one
 * outer column panel, then for each "areaentry" row adds a child panel and opens that area's page
 * inside it. Each page gets the area configuration, whether the group requires an assessment
 * table, and the score settings of the activity's assessment rule. After a save, if the
 * "isCommonEvaluationObjectAssignIndicator" custom parameter is true, the parent view's selected
 * assessment-group row supplies the other common objects, and the application service copies the
 * current object's table info to them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activity.AssessActivityConfEdit;

public class EvaluationObjectAssTableEdit extends HRDataBaseEdit {
	private static final Log LOG = LogFactory.getLog(AssessActivityConfEdit.class);
    /**
     * Holds the shared application-service instance, used both to read the assessment rule and to
     * copy table info.
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE =
            ActivityEvaluationObjectApplicationService.getInstance();
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        // Rendering runs only after the base class has bound data, because every value it reads
        // comes from the loaded data entity.
        showAssTableView();
    }
    
    /**
     * 活动中与当前考核组对应的分录是否要求考核表
     */
    private boolean getActivityAssTableRequire(){
    	// Matches the activity's group rows against this object's "assgroup" by id and takes the
    	// first match. It returns false when no row matches. A match whose "isasstablerequire" is
    	// false also gives false.
    	DynamicObjectCollection activityAssGroups = getModel().getDataEntity()
													.getDynamicObject("activity")
													.getDynamicObjectCollection("assgroupentry");
	   DynamicObject activityAssGroup = activityAssGroups.stream()
									   							.filter(assGroup -> assGroup.getDynamicObject("assgroup").getLong("id")
									   									== getModel().getDataEntity().getDynamicObject("assgroup").getLong("id")).findFirst().orElse(null);
	   if(!ObjectUtils.isEmpty(activityAssGroup)) {
		   return activityAssGroup.getBoolean("isasstablerequire");
	   }
	   return false;
    }
    
    /**
     * 渲染考核表视图
     */
    private void showAssTableView() {
    	DynamicObject billObj = this.getModel().getDataEntity(true);
    	// The dotted path reads the id of the activity's "assessform". That id is the assessment
    	// rule whose score settings are passed to every area page below.
    	long ruleId = billObj.getLong("activity.assessform.id");
        DynamicObject ruleDy = APP_SERVICE.queryAssessRule(ruleId);
    	DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
    	// The outer panel stacks its children vertically without wrapping. It gets one child per
    	// area row in the loop and is sent to the client only once, after the loop.
    	FlexPanelAp assTableFlex = ((HRFlexPanelAp.Builder)(new HRFlexPanelAp.Builder("asstableflex")
    							.setDirection("column")
    							.setAlignItems("stretch")
    							.setJustifyContent("flex-start")
    							.setWrap(false)
    							.setGrow(0)
    							.setShrink(1))).build();
    	for(int i =0;i<areaEntry.size();i++) {
    		// The loop index makes each child key unique, e.g. row 2 gives "asstableitemflex2".
    		// The same key is the target container for that row's page.
    		String assTableItem = "asstableitemflex"+i;
	    	FlexPanelAp tableItemAp = ((HRFlexPanelAp.Builder)(new HRFlexPanelAp.Builder(assTableItem)
	    			.setMarginBottom("10px"))).build();
	    	// Borders are drawn only when this form is "epa_actevalobj_asstable". Other forms show
	    	// the area panels with only the bottom margin.
	    	if(HRStringUtils.equals(getView().getFormShowParameter().getFormId(), "epa_actevalobj_asstable")) {
	 	    	Style style = tableItemAp.getStyle();
				// The built panel may have no style yet, so one is created before the border is
				// set.
				if(style==null) {
					style = new Style();
				}
				Border border = new Border();
				border.setLeft("1px_solid_#D9D9D9");  
				border.setTop("1px_solid_#D9D9D9");   
				border.setRight("1px_solid_#D9D9D9"); 
				border.setBottom("1px_solid_#D9D9D9");
				style.setBorder(border);
				tableItemAp.setStyle(style);
	    	}
	    	assTableFlex.getItems().add(tableItemAp);
	    	Long confId = areaEntry.get(i).getLong("areaconf");
	    	Long areaInstanceId = areaEntry.get(i).getLong("areains");
	    	
	    	DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
	    	Long areaRegId = areaReg.getLong("id");
	    	// The page opened for this row is chosen by the area registration id through
	    	// AreaRegEnum.
	    	String pageId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
	    	BaseShowParameter showParameter = new BaseShowParameter();
	  		showParameter.setFormId(pageId);
		    // The child page takes the same status as this form, so a view-only form opens its
		    // areas view-only too.
		    showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
		    showParameter.setPkId(areaInstanceId);
		    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		    showParameter.getOpenStyle().setTargetKey(assTableItem);
		    // The page id is also the close-callback id, so a close can be traced back to the area
		    // page that raised it.
		    showParameter.setCloseCallBack(new CloseCallBack(this, pageId));
		    showParameter.setCustomParam("confid", confId);
		    // getActivityAssTableRequire is evaluated again for each area row and gives the same
		    // result for every row of this object.
		    showParameter.setCustomParam("isasstablerequire", getActivityAssTableRequire());	// 是否要求考核表
		    // 规则上的评分制设置
		    showParameter.setCustomParam("scorecalcway",ruleDy.getString("scorecalcway"));
		    showParameter.setCustomParam("evalway",ruleDy.getString("evalway"));
		    showParameter.setCustomParam("numaccuracy",ruleDy.getString("numaccuracy"));
		    // Only the score system's id is passed here. The whole object is serialized separately
		    // below.
		    showParameter.setCustomParam("scoresystem",ruleDy.getDynamicObject("scoresystem").getLong("id"));
		    // The area page reads its area configuration and the score system from these two parameters.
		    showParameter.setCustomParam("conf", SerializationUtils.serializeToBase64(AssignIndicatorDomainService.getInstance().queryAreaConf(areaRegId, confId)));
		    showParameter.setCustomParam("scoreSystemObj", SerializationUtils.serializeToBase64(ruleDy.getDynamicObject("scoresystem")));
		    this.getView().showForm(showParameter);
    	}
    	
    	// The container's new metadata, now holding one item per area row, replaces the
    	// "asstableflex" control in a single update.
    	this.getView().updateControlMetadata(assTableFlex.getKey(), assTableFlex.createControl());
    	
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the "save" operation triggers copying; all other operations just run the base
        // handling.
        if (HRStringUtils.equals(args.getOperateKey(), "save")){
        	// 保存的时候，复用考核表信息通过自定义参数获取是否修改公共考核表集合
        	Boolean isCommonEvaluationObjectAssignIndicator = 
        			(Boolean) getView().getFormShowParameter().getCustomParam("isCommonEvaluationObjectAssignIndicator");
        	// A missing custom parameter counts as false, so no copy is made.
        	if(!ObjectUtils.isEmpty(isCommonEvaluationObjectAssignIndicator) 
        			&& isCommonEvaluationObjectAssignIndicator) {
	        	DynamicObject billObj = this.getModel().getDataEntity();
	        	long currentPkId = billObj.getLong("id");
	        	List<Long> copyObjIdList = null;
	        	// This needs a parent view that has an "assgroupentry" card entry.
	        	CardEntry assGroupCard = (CardEntry) getView().getParentView().getControl("assgroupentry");
	        	// 获取人员考核组选中行索引
	        	int[] selectRows = assGroupCard.getSelectRows();
	        	// The copy targets are read only when exactly one group row is selected. With none
	        	// or several, the list stays null and nothing is copied.
	        	if(selectRows!=null && selectRows.length==1) {
	        		DynamicObjectCollection assGroupEntry = getView().getParentView().getModel().getEntryEntity("assgroupentry");
	        		DynamicObject assGroupInfo = assGroupEntry.get(selectRows[0]);
	        		DynamicObjectCollection commonObjColl = assGroupInfo.getDynamicObjectCollection("comindevalobj"); 
	        		// Collects the ids of the group's common evaluation objects except the current
	        		// one, e.g. common ids [5, 7, 9] with current 7 give [5, 9]. An empty result
	        		// means no copy is made.
	        		copyObjIdList = commonObjColl.stream()
			        				.map(commonObj -> commonObj.getDynamicObject("fbasedataid").getLong("id"))	// 获取考核对象主键ID
			        				.filter(objId -> !objId.equals(currentPkId)) // 排除当前考核对象
			        				.collect(Collectors.toList());
	        	}
	        	// 如果存在其它公共考核对象
	        	if(!ObjectUtils.isEmpty(copyObjIdList)) {
	        		// 复制当前考核对象的考核表信息到其它公共考核对象上
	        		APP_SERVICE.copyAssessTableInfoOfCommon(currentPkId,copyObjIdList);
	        	}
                
        	}
        }
    }
    
}

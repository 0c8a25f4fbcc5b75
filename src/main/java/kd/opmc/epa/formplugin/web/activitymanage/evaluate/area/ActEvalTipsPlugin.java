/*
 * Builds a hover tip from JSON that the parent view leaves in its page cache. After data binding
 * it reads the entry named by getCacheKey, which subclasses override, and stops if that entry is
 * blank. The JSON gives a title for the titleap label and a list of name/value items. Each item
 * becomes a row panel holding two labels, and the rows go into a column panel whose metadata
 * replaces the listap control.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;

/**
 * 指标评分规则页面，指标字段信息悬浮框插件
 */
public class ActEvalTipsPlugin extends HRDataBaseEdit {

	public ActEvalTipsPlugin(){
		super();
	}

	/**
	 * Subclasses override this to read a different parent cache entry; the default equals
	 * ActEvalAreaIndFieldTips's key.
	 */
	public String getCacheKey(){
		return "actEvalIndFieldTips";
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView parentView = this.getView().getParentView();
		// The parent page must store the JSON under this key before the popup binds; a null or
		// blank value leaves the form untouched.
		String jsonStr = parentView.getPageCache().get(this.getCacheKey());
		if (HRStringUtils.isBlank(jsonStr)){
			return;
		}
		this.setActEvalIndFieldTips(jsonStr);
	}

	/**
	 * 根据父页面缓存的提示信息动态构建标题和提示列表
	 */
	private void setActEvalIndFieldTips(String jsonStr){
		ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = JSON.parseObject(jsonStr, ActEvalIndFieldTipsDto.class);
		// When parsing yields no object, neither the title nor the list is updated.
		if (actEvalIndFieldTipsDto == null){
			return;
		}
		String title = actEvalIndFieldTipsDto.getTitle();
		Label titleAp = (Label)this.getControl("titleap");
		titleAp.setText(title);

		// The panel keeps the key listap so that updateControlMetadata replaces the existing
		// control of that key with these rows.
		HRFlexPanelAp.Builder listApFlexBuilder = new HRFlexPanelAp.Builder("listap");
		listApFlexBuilder.setDirection("column")
				.setAlignItems("stretch")
				.setJustifyContent("flex-start")
				.setWrap(false)
				.setGrow(1)
				.setShrink(0);
		FlexPanelAp listApFlex = listApFlexBuilder.build();
		List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();
		// With a null item list, listap is still replaced, by an empty column.
		if (actEvalIndFieldItemTipsDtos != null){
			for (int i = 0; i < actEvalIndFieldItemTipsDtos.size(); i++) {
				//flexpanel
				String actEvalIndFieldItem = "listapitem" + i;
				String marginBottom = "8px";
				// Every row except the last gets an 8px bottom gap; with three items, rows 0 and 1
				// get 8px and row 2 gets 0px.
				if (i == actEvalIndFieldItemTipsDtos.size() - 1){
					marginBottom = "0px";
				}
				HRFlexPanelAp.Builder tableItemApBuilder = (HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder(actEvalIndFieldItem)
						.setDirection("row")
						.setJustifyContent("space-between")
						.setAlignItems("center")
						.setWrap(false)
						.setWidth("auto")
						.setMarginBottom(marginBottom);
				tableItemApBuilder.setGrow(0);
				tableItemApBuilder.setShrink(0);
				tableItemApBuilder.setBackColor("#ffffff");
				FlexPanelAp tableItemAp = tableItemApBuilder.build();

				//获取dto
				ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = actEvalIndFieldItemTipsDtos.get(i);

				//name组件
				LabelAp nameAp = new LabelAp();
				// Child keys come from the row index, e.g. listapitem2_name and listapitem2_val,
				// so each id in the panel is distinct.
				String nameId = actEvalIndFieldItem + "_name";
				nameAp.setId(nameId);
				nameAp.setKey(nameId);
				nameAp.setName(new LocaleString(actEvalIndFieldItemTipsDto.getName()));
				nameAp.setFontSize(12);
				nameAp.setForeColor("#666666");
				nameAp.setFontWeight("400");
				nameAp.setAutoTextWrap(false);
				nameAp.setParentId(actEvalIndFieldItem);
				tableItemAp.getItems().add(nameAp);

				//value组件
				LabelAp valueAp = new LabelAp();
				String valueId = actEvalIndFieldItem + "_val";
				valueAp.setId(valueId);
				valueAp.setKey(valueId);
				valueAp.setFontSize(12);
				valueAp.setFontWeight("500");
				valueAp.setForeColor("#212121");
				valueAp.setName(new LocaleString(actEvalIndFieldItemTipsDto.getValue()));
				valueAp.setAutoTextWrap(false);
				// The value label sits 20px from the name and 4px from the right edge, while
				// space-between pushes it to the far end of the row.
				Style style = new Style();
				Margin margin = new Margin();
				margin.setLeft("20px");
				margin.setRight("4px");
				style.setMargin(margin);
				valueAp.setStyle(style);
				valueAp.setParentId(actEvalIndFieldItem);
				tableItemAp.getItems().add(valueAp);

				listApFlex.getItems().add(tableItemAp);
			}
		}

		//更新视图
		this.getView().updateControlMetadata(listApFlex.getKey(), listApFlex.createControl());
	}
}

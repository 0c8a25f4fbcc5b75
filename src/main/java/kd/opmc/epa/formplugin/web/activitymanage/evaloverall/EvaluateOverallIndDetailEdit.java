/*
 * Fills a read-only detail pop-up with one indicator's field values, laid out as numbered label
 * pairs inside numbered panels. afterBindData calls showIndicatorDetail, which chooses a query
 * pair from the formId custom parameter, loads the indicator and its area configuration, and walks
 * the configuration rows in order. Each row of category 10 or 20 takes the next free slot, gets
 * its custom caption and a formatted value, and has its panel shown. All remaining panels are then
 * hidden. The close button shuts the pop-up.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;

public class EvaluateOverallIndDetailEdit extends HRDataBaseEdit {

    /**
     * One shared service instance runs all four indicator and configuration queries.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    private static final String CLOSE = "close";

    /**
     * Number of prebuilt panels, indap0 to indap40. Every panel from the first unfilled slot up to
     * indap40 is hidden.
     */
    private static final int MAX_COLUMN = 41;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the close control gets a click listener, and click ignores every other key.
        this.addClickListeners(CLOSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showIndicatorDetail();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(CLOSE, key)) {
            this.getView().close();
        }
    }

    private void showIndicatorDetail() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // indId and confid are cast directly to Long, so the opener must pass them as Long values.
        Long indId = (Long) parameter.getCustomParam("indId");
        String formId = (String) parameter.getCustomParam("formId");
        Long confId = (Long) parameter.getCustomParam("confid");
        //精度
        String numAccuracy = (String) parameter.getCustomParam("numaccuracy");
        // numaccuracy arrives as a string such as "2" and is parsed only when a decimal value is
        // shown.
        String scaleType = (String) parameter.getCustomParam("scaletype");
        String scoreCalcWay = (String) parameter.getCustomParam("scorecalcway");

        DynamicObject indObj = null;
        DynamicObject confObj = null;
        // Only these two area form ids are handled. Any other formId leaves both objects null, so
        // no slot is filled and all 41 panels are hidden.
        if (HRStringUtils.equals(formId, "epa_gen_areains")) {
            indObj = APP_SERVICE.queryGenIndObj(indId);
            confObj = APP_SERVICE.queryGenAreaConf(confId);
        } else if (HRStringUtils.equals(formId, "epa_addsub_areains")) {
            indObj = APP_SERVICE.queryAddSubIndObj(indId);
            confObj = APP_SERVICE.queryAddSubAreaConf(confId);
        }
        // maxSeq is the next free slot and, once the loop ends, the number of filled slots.
        int maxSeq = 0;
        // One formatter is created per call and reused for every date field.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (indObj != null && confObj != null) {
            DynamicObjectCollection entryEntity = confObj.getDynamicObjectCollection("entryentity");
            //遍历域配置字段，赋值
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryObj = entryEntity.get(i);
                if (entryObj != null) {
                    String fieldNumber = entryObj.getString("areafield.number");
                    String fieldKey = entryObj.getString("areafield.number");
                    String custName = entryObj.getString("fieldcustname");
                    String fieldCategory = entryObj.getString("areafield.category");
                    //只取类别为10、20的字段做展示
                    if (fieldCategory.equals("10") || fieldCategory.equals("20")) {
                        Label keyLabel = this.getView().getControl("indkey" + maxSeq);
                        keyLabel.setText(custName);
                        Label valLabel = this.getView().getControl("indval" + maxSeq);
                        //并非任务遍历域控件，而是根据指标的属性字段展示
                        //"评估类型"、"评估方式" 两个字段需要根据值集项展示内容
                        if ("evaltype".equals(fieldNumber) || "evalmode".equals(fieldNumber)) {
                            // The stored value of these combo fields is passed to the property's
                            // getItemByName, and the returned text is shown instead of the raw
                            // value.
                            String valueStr = indObj.getString(fieldKey);
                            DataEntityPropertyCollection properties = indObj.getDataEntityType().getProperties();
                            ComboProp comboUnitProp = (ComboProp) properties.get(fieldKey);
                            String value = comboUnitProp.getItemByName(valueStr);
                            valLabel.setText(value);
                        } else {
                            // Every other field is rendered by the runtime type of its value:
                            // date, decimal, or anything else as a string.
                            Object obj = indObj.get(fieldNumber);
                            if (obj instanceof Date) {
                                // Dates are shown as yyyy-MM-dd: a four-digit year, then a
                                // two-digit month and day.
                                String dateFormate = dateFormat.format(obj);
                                valLabel.setText(dateFormate);
                                if (dateFormate == null || HRStringUtils.equals(dateFormate, "")) {
                                    valLabel.setText("-");
                                }
                            } else if (obj instanceof BigDecimal) {
                                //处理精度：保留0位小数时，展示0而不是0.00，保留2为小数时，展示0.00
                                if (numAccuracy != null) {
                                    int numaccuracy = Integer.parseInt(numAccuracy);
                                    // A null decimal is shown as zero at the configured scale: "0"
                                    // for accuracy 0, "0.00" for accuracy 2. A value with more
                                    // decimals than numaccuracy is rounded half up, for example
                                    // 1.25 at scale 1 shows 1.3.
                                    BigDecimal bigDecimalVal = indObj.getBigDecimal(fieldNumber) == null ? BigDecimal.ZERO : indObj.getBigDecimal(fieldNumber);
                                    valLabel.setText(bigDecimalVal.setScale(numaccuracy, RoundingMode.HALF_UP).toPlainString());
                                } else {
                                    // Without a configured accuracy, a decimal field shows "-"
                                    // even when it holds a value.
                                    valLabel.setText("-");
                                }
                            } else {
                                //其他类型按字符串展示
                                String fieldValue = indObj.getString(fieldKey);
                                if (HRStringUtils.isNotEmpty(fieldValue)) {
                                    valLabel.setText(fieldValue);
                                } else {
                                    valLabel.setText("-");
                                }
                            }
                        }
                        //计算完一个 就显示对应一个
                        this.getView().setVisible(Boolean.TRUE, new String[]{"indap" + maxSeq});
                        // The slot number advances only after a field is shown, so the filled
                        // slots stay contiguous from 0.
                        maxSeq++;
                    }
                }
            }
        }
        //隐藏未使用的指标面板
        for (int i = maxSeq; i < MAX_COLUMN; i++) {
            // Hides the unused tail, so no panel shows with empty labels.
            this.getView().setVisible(Boolean.FALSE, new String[]{"indap" + i});
        }
    }

}

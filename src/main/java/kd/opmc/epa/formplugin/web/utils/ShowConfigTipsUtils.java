/*
 * Puts text tips on list columns and on form controls. The column variant gets its text from the
 * activity service by form id and key and leaves the column unchanged when the text is empty. The
 * control variant takes the text directly and sends it as a "tips" metadata update on the view.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;

public class ShowConfigTipsUtils {

    private static final Log LOG = LogFactory.getLog(ShowConfigTipsUtils.class);

    private static final AssessActivityApplicationService SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * 列提示文字
     */
    public static void showListColumnTips(ListColumn listColumn, String key, String fromId, DynamicObject dy){

        // The text depends on the form id, the column key and the current row object.
        String tipsText = SERVICE.getTips(fromId, key, dy);
        if(HRStringUtils.isEmpty(tipsText)){
            // Empty text is logged and no Tips object is set, so the column keeps whatever tips it
            // already had.
            LOG.error(MessageFormat.format("key:{0} fromId:{1} get tips is empty!", key, fromId));
            return;
        }
        Tips textTips = new Tips();
        // Type "text" makes the tip plain text.
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        listColumn.setCtlTips(textTips);


    }


    /**
     * 设置页面组件提示
     */
    public static  void setPanelOrControlTips(IFormView formView, String key, String tipsText, boolean showIcon){
        // Each call writes a log line at error level, even when it succeeds.
        LOG.error(MessageFormat.format("key:{0} tipsText:{1} set tips", key, tipsText));
        Map<String, Object> textProps = new HashMap<>(16);
        Tips textTips = new Tips();
        textTips.setShowIcon(showIcon);
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        // The "tips" property name is the key that updateControlMetadata applies to the control.
        textProps.put("tips", textTips);
        formView.updateControlMetadata(key, textProps);
    }
}

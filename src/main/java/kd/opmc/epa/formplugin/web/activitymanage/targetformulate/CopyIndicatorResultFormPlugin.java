/*
 * Shows the outcome of copying indicators: a title, at most two messages inline, and an optional
 * full list. Messages come from the msgs custom parameter as a JSON array. They are read again
 * when the showdetail operation runs, which swaps the outline area for the detail entry grid.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 考核指标复制结果动态表单扩展插件
 *
 *
 */
public class CopyIndicatorResultFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Every optional area starts hidden, and only the message labels actually filled below are
		// made visible again.
		this.getView().setVisible(Boolean.FALSE, "msg1", "msg2", "detail", "opendetail");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String title = (String) formShowParameter.getCustomParam("title");
		Label titleMsg = this.getControl("title");
		titleMsg.setText(title);
		String msgs = (String) formShowParameter.getCustomParam("msgs");
		if (msgs != null) {
			List<String> msgList = JSON.parseObject(msgs, List.class);
			// Fills msg1 and msg2 from the first two messages, so with one message only msg1 is
			// shown.
			for (int index = 0; index < 2 && index <= msgList.size() - 1; index++) {
				String key = "msg" + (index + 1);
				Label msg = this.getControl(key);
				msg.setText(msgList.get(index));
				this.getView().setVisible(Boolean.TRUE, key);
			}
			// The link to the full list appears only when messages are left over, e.g. three
			// messages show msg1, msg2 and opendetail.
			if (msgList.size() <= 2) {
				this.getView().setVisible(Boolean.FALSE, "opendetail");
			} else {
				this.getView().setVisible(Boolean.TRUE, "opendetail");
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("showdetail".equals(operateKey)) {
			this.getView().setVisible(Boolean.FALSE, "outline");
			this.getView().setVisible(Boolean.TRUE, "detail");
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String msgs = (String) formShowParameter.getCustomParam("msgs");
			if (msgs != null) {
				List<String> msgList = JSON.parseObject(msgs, List.class);
				IDataModel model = this.getModel();
				// Clearing first keeps repeated clicks from piling up rows; then one row is
				// created per message and filled by index.
				model.deleteEntryData("entryentity");
				model.batchCreateNewEntryRow("entryentity", msgList.size());
				for (int index = 0; index < msgList.size(); index++) {
					model.setValue("msg", msgList.get(index), index);
				}
				this.getView().updateView("entryentity");
			}
		}
	}

}

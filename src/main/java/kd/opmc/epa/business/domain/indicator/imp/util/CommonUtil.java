/*
 * Shows a default-type message box on a form view and passes the given listener to the view, which
 * calls it back when the user closes the box.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * 引入页面的公共方法
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 弹出带标题与详情的消息框，用户关闭时回调 listener
     */
    public static void showMessage(IFormView view, String title, String detail, ConfirmCallBackListener listener) {
        view.showMessage(title, detail, MessageTypes.Default, listener);
    }
}

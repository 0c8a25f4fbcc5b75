// Stand-in for the host platform's confirm callback: who hears the answer to a confirm box, and under which id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack callBack;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack callBack) {
        this.callBackId = callBackId;
        this.callBack = callBack;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Stand-in member: who hears the answer. */
    public IConfirmCallBack getCallBack() {
        return callBack;
    }
}

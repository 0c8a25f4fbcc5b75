// Stand-in for the host platform's form view interface: what a plugin can do to the page a user sees.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the page operations that plugin code in this program calls on a form view: reading its
 * model, cache and controls, showing, hiding or enabling fields, opening child forms, running
 * operations and showing messages or confirm boxes; it carries no behaviour itself.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, String detail, MessageTypes type, ConfirmCallBackListener listener);

    void showErrMessage(String message, String detail);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showOperationResult(OperationResult result);

    void showFieldTip(FieldTip tip);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void download(String url);
}

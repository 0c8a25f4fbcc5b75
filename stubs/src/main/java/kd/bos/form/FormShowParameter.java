// Stand-in for the host platform's show parameter: what form to open, how, and with which custom params.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private static int pageCount;
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String serviceAppId;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean sendToClient;
    private Map<String, String> clientParams = new HashMap<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();
    /** Custom params; their keys are found in any letter case, as the host's are. */
    private Map<String, Object> customParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The page id; the host gives one when it is first asked for (form id and a number of the run). */
    public String getPageId() {
        if (pageId == null) {
            pageId = formId + "-" + (++pageCount);
        }
        return pageId;
    }

    /** Stand-in member: page ids of a new run count from 1 again. */
    public static void resetPageCount() {
        pageCount = 0;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setClientParam(String key, String value) {
        clientParams.put(key, value);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams.putAll(customParams);
    }

    /** Binds a plugin class to the form shown with this parameter; the form then has these plugins in place of its own. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** Stand-in member: the plugin classes bound by addCustPlugin (empty: the form's own). */
    public List<String> getCustPlugins() {
        return custPlugins;
    }
}

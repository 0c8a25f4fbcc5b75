/*
 * Runs a step-by-step form that imports indicator data into an indicator group. The steps are
 * uploading a spreadsheet, checking it against the group's template, optionally choosing a serial
 * or concurrent mode, submitting an import task and showing validation and storage progress until
 * a result report is available. Upload data (file name, size, local path, server URL, upload id)
 * lives in model fields. The template check leaves sheet maps in the page cache, and
 * startImportTask reads both. The task id it stores under "import_taskPKid" keys every later read
 * of the shared "epa" app cache: the progress handlers, stop, background and report downloads. The
 * page cache key CURRENT_STATUS holds the current step and decides which progress case and close
 * behaviour apply.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.IndicatorImportService;
import kd.opmc.epa.business.domain.indicator.imp.TaskService;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.constant.OprType;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.helper.TaskInfoHelper;
import kd.opmc.epa.business.domain.indicator.imp.util.CommonUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin that is also the upload listener for the attachment panel and the reupload button,
 * and the progress listener for both progress bars. All listener events therefore arrive on this
 * one instance.
 */
public class IndicatorImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(IndicatorImportStartPlugin.class);
    /**
     * Key of the storage progress bar; onProgress sends its ticks to dealOnProgress.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    /**
     * Key of the validation progress bar; onProgress sends its ticks to dealOnProgressForVali.
     */
    private static final String PROGRESSBARAPVALI = "progressbarapvali";
    /**
     * Serves as both the model field name and the key in the map returned by
     * ImportFileUtil.uploadFile. An empty value means no file is ready, and btnstart refuses to
     * submit in that case.
     */
    private static final String FILE_SERVER_URL = "serverUrl";
    /**
     * Page cache key that setStart writes as "true" or "false"; the shown code only writes it from
     * btnbackground.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    /**
     * Compared case-insensitively with the model field "model". Any other value, including the
     * "serial" default set by INIT, is handled as serial mode.
     */
    private static final String CONCURRENT = "concurrent";
    /**
     * Callback id of the template-check error message; confirmCallBack clears the attachment panel
     * when it sees this id.
     */
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";

    //当前状态
    private static final String CURRENT_STATUS = "currentStatus";
    /**
     * Written by toBackground just before closing, so beforeClosed no longer finds VALIDATE or
     * INSTORE and lets the form close.
     */
    private static final String BACK_RUN = "backRun";
    private static final String INIT = "init";
    private static final String UPLOAD = "upload";
    private static final String SELECT_MODLE = "selectModle";//选择模式
    private static final String VALIDATE = "validate";
    private static final String VALIDATE_FAILED = "validateFailed";
    private static final String INSTORE = "instore";
    private static final String FINISHED = "finished";
    private static final String TERMINATOR = "terminator";
    /**
     * These three result sub-states, like the "validate…" and "has…" cases in
     * statusControlDisplay, only toggle result panels. They never overwrite CURRENT_STATUS.
     */
    private static final String NO_FAIL_BILL = "noFailBill";
    private static final String NO_SUCCESS_BILL = "noSuccessBill";
    private static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";

    /**
     * Page cache flag read by the UPLOAD case of statusControlDisplay. It is compared
     * case-insensitively with "false".
     */
    private static final String ENABLE_SELECT_MODEL_VIEW = "enableSelectModelView";
    /**
     * Page cache flag for the SELECT_MODLE step: only "false" hides panel flexpanelap6, and any
     * other value, including an absent key, shows it.
     */
    private static final String ENABLE_SELECT_MODEL_ITEM = "enableSelectModelItem";
    /**
     * One static service instance shared by every plugin instance; it resolves the indicator group
     * for template generation, template checking and the area configuration map.
     */
    private static final IndicatorGroupApplicationService INDICATORGROUP_APPLICATION_SERVICE = new IndicatorGroupApplicationService();
    /**
     * 阻断界面关闭开关
     */
    private boolean canClosePage = true;

    @Override
    public void registerListener(EventObject e) {
        // The parent registration must run first. The seven file-name labels are registered so
        // that clicking any of them downloads the uploaded file.
        super.registerListener(e);
        this.addClickListeners("btndowntpl",
                "lblviewhis",
                "btnupstep",
                "btndownstep",
                "btnstart",
                "btnstop",
                "btnbackground",
                "btndownerror",
                "btndownall",
                "btnreupload",
                "lblfilename1",
                "lblfilename2",
                "lblfilename3",
                "lblfilename4",
                "lblfilename5",
                "lblfilename6",
                "lblfilename7"
        );
        // Uploads from both the attachment panel and the reupload button come into upload(), so
        // either control can start a new file.
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        //指标导入进度条
        ProgressBar bar = getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
        //指标校验进度条
        ProgressBar barvali = getView().getControl(PROGRESSBARAPVALI);
        barvali.addProgressListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Each form binding starts from the INIT step, which resets progress labels, visibility,
        // the mode radio, the server URL and the attachment panel.
        this.statusControlDisplay(INIT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Routes by control key, case-insensitively. The whole body catches Throwable, so a
        // failure in either handler is logged and shown as a notification instead of escaping the
        // progress event; for example, a cast or parse of cache values that are not in the
        // expected form.
        final ProgressBar source = (ProgressBar) evt.getSource();
        try {
            if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
                dealOnProgressForVali(evt);
            } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
                dealOnProgress(evt);
            }
            // 进度为0时置为1
            if (evt.getProgress() == 0) {
                evt.setProgress(1);
            }
        } catch (final Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("进度展示处理异常！请联系管理员。", "IndicatorImportStartPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Accepts two forms of the first URL entry. A Map carries "url", "name" and "size" and is
        // downloaded as a temp file. A plain string resets to INIT, takes the file name after the
        // last slash, downloads it, deletes the original from the attachment file service and
        // measures the local file. With an empty array nothing happens.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String localPath = "";
            String filename = "";
            String filesize = "";
            try {
                if (urls[0] instanceof Map) {
                    Map map = (Map) urls[0];
                    String url = (String) map.get("url");
                    localPath = ImportFileUtil.downloadTempFile(url);
                    filename = (String) map.get("name");
                    filesize = String.valueOf(map.get("size"));
                    //localPath need to delete
                } else {
                    this.statusControlDisplay(INIT);
                    String url = String.valueOf(urls[0]);
                    // For example, ".../dir/data.xlsx" gives the file name "data.xlsx"; a URL
                    // without a slash leaves the name empty.
                    if (url.lastIndexOf("/") != -1) {
                        filename = url.substring(url.lastIndexOf("/") + 1);
                    }
                    localPath = ImportFileUtil.downloadFile(url);
                    FileService service = FileServiceFactory.getAttachmentFileService();
                    service.delete(url);

                    File file = new File(localPath);
                    filesize = String.valueOf(file.length());
                }
            } catch (IOException ioException) {
                LOGGER.error(ioException);
                getView().showErrorNotification(ioException.getMessage());
                return;
            }

            // filelocalpath must be in the model before the server upload, because deleteLocalFile
            // reads the path from this field in the finally block below.
            IDataModel model = getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", localPath);
            this.displayFilename(filename);

            //上传文件到服务器
            try {
                // The returned map supplies the server URL that checkTemplate and startImportTask
                // use, the upload id sent with the task, and the client URL that the file-name
                // labels download.
                Map<String, String> result = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue(FILE_SERVER_URL, result.get(FILE_SERVER_URL));
                model.setValue("fileuploadid", result.get("uploadId"));
                model.setValue("clientUrl", result.get("clientUrl"));
            } catch (Throwable e) {
                LOGGER.error("", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                this.deleteLocalFile();
            }

            // Needs the server URL stored above. When the check throws, the error message opens
            // with a callback that later clears the attachment panel, and the step goes back to
            // INIT, which also empties the server URL.
            try {
                this.checkTemplate();
            } catch (Throwable exception) {
                LOGGER.error(exception);
                //这里要删除临时文件
                this.deleteLocalFile();
                CommonUtil.showMessage(getView(), ResManager.loadKDString("数据模板校验异常", "IndicatorImportStartPlugin_1", "opmc-epa-formplugin", new Object[0]), exception.getMessage(),
                        new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                this.statusControlDisplay(INIT);
                return;
            }
            // Only a file that passed the template check reaches the UPLOAD step, where btnstart
            // becomes visible.
            this.statusControlDisplay(UPLOAD);
        }
    }

    /**
     * Checks the fixed permission triple through OpmcPermissionUtils and shows an error
     * notification when the check fails. btnstart calls it before submitting a task.
     */
    protected boolean checkActivityPermission() {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无考核活动的执行过程管理权限", "IndicatorImportStartPlugin_4", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control key; a key with no matching case is ignored.
        final Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btnreupload":
                // INIT clears the server URL and the attachment, so btnstart stays blocked until
                // another file is uploaded.
                this.statusControlDisplay(INIT);
                break;
            case "btnupstep":
                this.statusControlDisplay(UPLOAD);
                break;
            case "btndownstep":
                this.statusControlDisplay(SELECT_MODLE);
                break;
            case "btndowntpl":
                final FormShowParameter showParameter = this.getView().getFormShowParameter();
                Object indicatorgroupid = showParameter.getCustomParam("indicatorgroupid");
                // numaccuracy arrives as a string custom parameter. Integer.parseInt throws
                // NumberFormatException if it is missing or not numeric, and no template is
                // generated then.
                Integer numAccuracy = Integer.parseInt((String) showParameter.getCustomParam("numaccuracy"));

                DynamicObject dynamicObject = INDICATORGROUP_APPLICATION_SERVICE.queryIndicatorGroup(indicatorgroupid);
                DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
                List<Map<String, Object>> param = new ArrayList<>(10);
                // Only entries whose area id equals the normal indicator area key produce a
                // parameter map; other area types are left out of the template. With no such entry
                // the list stays empty.
                for (int i = 0; i < areaConfEntry.size(); i++) {
                    //先查confid
                    Long confId = areaConfEntry.get(i).getLong("areaconf");
                    Long areaInstanceId = areaConfEntry.get(i).getLong("areainstance");
                    DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("area");

                    Long areaRegId = areaReg.getLong("id");
                    if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                        Map<String, Object> map = new HashMap<>(16);
                        map.put("confid", confId);
                        map.put("areainstance", areaInstanceId);
                        map.put("entityName", "epa_genareaindicator");
                        map.put("numaccuracy", numAccuracy);
                        map.put("pageCustomParams", showParameter.getCustomParams());
                        param.add(map);
                    }
                }

                // On success the result data is the download URL of the generated template;
                // otherwise its message is shown.
                Result result = IndicatorImportService.genTemplate(param);

                if (result.isSuccess()) {
                    String url = (String) result.getData();
                    this.getView().download(url);
                } else {
                    this.getView().showErrorNotification(result.getMsg());
                }
                break;
            case "btnstart":
                // The order is permission check, uploaded file present, then submission; each
                // failed check returns before a task is created.
                if (!this.checkActivityPermission()) {
                    return;
                }
                String path = (String) this.getModel().getValue(FILE_SERVER_URL);
                if (StringUtils.isEmpty(path)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                            "IndicatorImportStartPlugin_5", "opmc-epa-formplugin", new Object[0]));
                    return;
                }

                // On success the storage bar starts first. Switching to VALIDATE then also starts
                // the validation bar in serial mode only. On failure startImportTask has already
                // shown its message, and the form resets and closes.
                boolean ret = this.startImportTask();
                if (ret) {
                    this.startProcesser(INSTORE);
                    this.statusControlDisplay(VALIDATE);
                } else {
                    this.statusControlDisplay(INIT);
                    this.closeForm();
                }
                break;
            case "btnstop":
                // When the task service accepts the stop, HRImExptTaskServiceHelper is told as
                // well. Otherwise the storage bar is advanced with virtual progress, and a tip
                // says the import can no longer be stopped.
                boolean terminatorFlag = TaskService.terminatorTask(this.getTaskPKId(), ImportCacheKeyType.IMPORT);
                if (terminatorFlag) {
                    HRImExptTaskServiceHelper.terminatorTask(this.getTaskPKId(), ImportCacheKeyType.IMPORT);
                    this.getView().showSuccessNotification(ResManager.loadKDString("引入数据已被终止。",
                            "IndicatorImportStartPlugin_6", "opmc-epa-formplugin", new Object[0]));
                } else {
                    ProgressBar bar = getView().getControl(PROGRESSBARAP);
                    // Virtual progress is applied only while the bar is below 90%. At 90% or more
                    // the bar is left as it is and only the tip is shown.
                    if (bar.getPercent() < 90) {
                        IHRAppCache cache = HRAppCache.get("epa");
                        Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
                        if (data != null) {
                            // The cached processing map is expected to hold timeRemaining as an
                            // Integer and the bill counts as strings; finishedBillCount is parsed
                            // as a float and totalBillCount as an int.
                            Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(bar.getPercent(), (Integer) data.get("timeRemaining"),
                                    Float.parseFloat((String) data.get("finishedBillCount")),
                                    Integer.parseInt((String) data.get("totalBillCount")));
                            data.put("progress", virtualProcess.get("progress"));
                            data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                            Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                            // The finished count is replaced only when the virtual calculation
                            // returned one; otherwise the cached string stays.
                            if (ObjectUtils.isNotEmpty(finishedBillCount))
                                data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                            this.displayInfo(data);
                            bar.setPercent((Integer) data.get("progress"));
                        }
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("引入数据即将完成，无法终止。",
                            "IndicatorImportStartPlugin_7", "opmc-epa-formplugin", new Object[0]));
                }
                break;
            case "btnbackground":
                // Stores a key under itself in the "epa" app cache, built as in
                // getCurrentAppCacheKey; for form id "F" and task "7" that is "EXPT_SUSPEND_F_7".
                // It then marks the page started and closes the form.
                IHRAppCache cache2 = HRAppCache.get("epa");
                cache2.put(this.getCurrentAppCacheKey(), this.getCurrentAppCacheKey());
                setStart(true);
                this.closeForm();
                break;
            case "lblfilename1":
            case "lblfilename2":
            case "lblfilename3":
            case "lblfilename4":
            case "lblfilename5":
            case "lblfilename6":
            case "lblfilename7":
                // Every file-name label downloads the client URL saved during upload.
                this.getView().download((String) this.getModel().getValue("clientUrl"));
                break;
            case "btndownall":
                this.downErrorFile("btndownall");
                break;
            case "btndownerror":
                this.downErrorFile("btndownerror");
                break;
            case "lblviewhis":
                // Opens the task-info list in a new main tab, filtered to tasks created by the
                // current user.
                final ListShowParameter showParameterHis = new ListShowParameter();
                showParameterHis.setBillFormId("hies_taskinfo");
                ListFilterParameter list = new ListFilterParameter();
                list.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
                showParameterHis.setListFilterParameter(list);
                showParameterHis.setCustomParam("oprtype", OprType.IMPORT.getValue());
                showParameterHis.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
                showParameterHis.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // putAll runs after the two setCustomParam calls, so same-named parameters of this
                // form replace them. checkRightAppId is set afterwards and therefore always keeps
                // the value below.
                showParameterHis.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
                // 查看导入任务历史记录，指定鉴权应用
                showParameterHis.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
                this.getView().showForm(showParameterHis);
                break;
        }
    }

    /**
     * Builds one map per area entry of the normal, plus-minus or attach type, each with its entity
     * and configuration entity names; other area types are skipped. The maps are keyed by their
     * "areacustname" entry, which is not put here and so must come from genAreaCusName.
     */
    private Map<String, Map<String, Object>> getAreaConfigMap() {
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object indicatorgroupid = showParameter.getCustomParam("indicatorgroupid");

        DynamicObject dynamicObject = INDICATORGROUP_APPLICATION_SERVICE.queryIndicatorGroup(indicatorgroupid);
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
        // A HashSet merges equal maps. Its iteration order is unspecified, so when two maps share
        // an areacustname, which one the merge function keeps as the last is not defined.
        Set<Map<String, Object>> param = new HashSet<>(10);
        for (DynamicObject object : areaConfEntry) {
            //先查confid
            Long confId = object.getLong("areaconf");
            Long areaInstanceId = object.getLong("areainstance");
            DynamicObject areaReg = object.getDynamicObject("area");

            Long areaRegId = areaReg.getLong("id");

            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("confid", confId);
            map.put("areaRegId", areaRegId);
            map.put("areainstance", areaInstanceId);
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                map.put("entityName", "epa_genareaindicator");
                map.put("confEntity", "epa_normalconf");
                IndicatorImportService.genAreaCusName(map);
                param.add(map);
            } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                map.put("entityName", "epa_addsubareaind");
                map.put("confEntity", "epa_plusminusconf");
                IndicatorImportService.genAreaCusName(map);
                param.add(map);
            } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                map.put("entityName", "epa_attachareaind");
                map.put("confEntity", "epa_attachconf");
                IndicatorImportService.genAreaCusName(map);
                param.add(map);
            }
        }
        return param.stream().collect(Collectors.toMap(dyc -> (String) dyc.get("areacustname"), dyc -> dyc, (key, keylast) -> keylast));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Closing is blocked only during VALIDATE or INSTORE and only once a task id exists. In
        // every other step, or before submission, the form closes normally.
        final String status = getPageCache().get(CURRENT_STATUS);
        if (VALIDATE.equalsIgnoreCase(status) || INSTORE.equalsIgnoreCase(status)) {
            canClosePage = false;
        } else {
            canClosePage = true;
        }
        if (!canClosePage && StringUtils.isNotBlank(this.getTaskPKId())) {
            // The close is cancelled and a confirmation is shown instead; answering it goes
            // through confirmCallBack with id "btnback".
            this.getView().showConfirm(ResManager.loadKDString("您确认要把引入转为后台执行？",
                    "IndicatorImportStartPlugin_8", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btnback", this));
            event.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // On Yes the parent view is notified and the form action is sent, when a parent exists.
        // Both bars stop before toBackground, so no progress tick runs against the closing view.
        if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
            if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
                final IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("已成功转入后台。",
                            "IndicatorImportStartPlugin_9", "opmc-epa-formplugin", new Object[0]));
                    this.getView().sendFormAction(parentView);
                }
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                toBackground();
            }
        } else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            //这里上传失败后需要清空附件控件,处理多次上传的场景
            this.removeAttachmentPanel(getView());
        }
    }

    /**
     * Removes only the first attachment entry; a null or empty attachment list leaves the panel
     * unchanged.
     */
    private void removeAttachmentPanel(IFormView view) {
        final AttachmentPanel attachmentPanel = view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            Map<String, Object> attachmentDatum = attachmentData.get(0);
            attachmentPanel.remove(attachmentDatum);
        }
    }

    private void statusControlDisplay(String type) {
        // The two flags are read before the switch, even though only the UPLOAD and SELECT_MODLE
        // cases use them.
        LOGGER.info("statusControlDisplay=" + type);
        final String enableSelectModelItem = getPageCache().get(ENABLE_SELECT_MODEL_ITEM);
        final String enableSelectModelView = getPageCache().get(ENABLE_SELECT_MODEL_VIEW);

        switch (type) {
            case INIT:
                //重置进度条文字
                Label lblprogress = getControl("lblprogress");
                // The percentage labels restart at "1%", matching onProgress, which never reports
                // 0.
                lblprogress.setText("1%");

                Label lblinstorevalue = getControl("lblinstorevalue");
                lblinstorevalue.setText("");

                Label lblvalidateprocess1 = getControl("lblvalidateprocess1");
                lblvalidateprocess1.setText("");

                Label lblvalidateprocess2 = getControl("lblvalidateprocess2");
                lblvalidateprocess2.setText("1%");

                this.getView().setVisible(Boolean.TRUE, "flefleupload", "lblremainingtip", "lblremainingtip1", "flexmini", "flexmini2", "flexmini3", "flexmini4",
                        "flefail1", "flefail2", "flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3");
                this.getView().setVisible(Boolean.FALSE, "flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1");
                this.getView().setEnable(Boolean.TRUE, "radserial", "radconcurrent");

                //重置单选按钮
                this.getModel().setValue("model", "serial");
                // Clearing the server URL makes btnstart refuse to submit until a new file passes
                // upload and the template check.
                this.getModel().setValue(FILE_SERVER_URL, "");
                this.removeAttachmentPanel(this.getView());
                this.getPageCache().put(CURRENT_STATUS, INIT);
                break;
            case UPLOAD:
                // Both branches end with btnstart visible and btndownstep hidden.
                boolean hasHis = false;
                // Shows the finished-upload panel with start and reupload, and hides every
                // progress, result and step button.
                if (!hasHis && "false".equalsIgnoreCase(enableSelectModelView)) {
                    this.getView().setVisible(Boolean.TRUE, "btnstart");
                    this.getView().setVisible(Boolean.FALSE, "btndownstep");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "btndownstep");
                    this.getView().setVisible(Boolean.TRUE, "btnstart");
                }
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload", "btnreupload");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel", "flevalidata",
                        "flevalidata2", "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall", "flevalidatefail");
                this.getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            case SELECT_MODLE:
                // flexpanelap6 is hidden only when the page cache flag is "false".
                if ("false".equalsIgnoreCase(enableSelectModelItem)) {
                    this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap6");
                }
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep", "btnstart");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "flevalidata",
                        "flevalidata2", "fleinstore", "flestop", "flefinished", "btndownstep", "btnstop", "btnbackground", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                this.getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
                break;
            case VALIDATE:
                String model = (String) this.getModel().getValue("model");
                // Concurrent mode shows panel flevalidata and serial mode shows flevalidata2. Only
                // serial mode starts the validation bar; concurrent mode is tracked by the storage
                // bar that btnstart started.
                String canSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
                String canNotSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
                this.getView().setVisible(Boolean.TRUE, "flestate", canSee, "btnstop", "btnbackground");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
                        "fleinstore", canNotSee, "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                this.getPageCache().put(CURRENT_STATUS, VALIDATE);
                //控制进度条的开启
                if (!CONCURRENT.equalsIgnoreCase(model))
                    this.startProcesser(VALIDATE);
                break;
            case INSTORE:
                // Reached from displayInfo, dealOnProgress or dealOnProgressForValiResult once
                // validation is done or storage counts appear.
                this.getView().setVisible(Boolean.TRUE, "flestate", "fleinstore", "btnstop", "btnbackground", "lblinstorevalue");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata",
                        "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
                this.getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            case FINISHED:
                // Both bars stop before the result panels appear. The parent view then gets a
                // "refresh" operation and the form action, but only when a parent exists.
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownerror", "btndownall", "btnreupload", "flefinished2");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata",
                        "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "flefailed");
                this.getPageCache().put(CURRENT_STATUS, FINISHED);
                IFormView parentView = this.getView().getParentView();
                if (!HRObjectUtils.isEmpty(parentView)) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
            case TERMINATOR:
                // Stops both bars and shows the stop panel with reupload. The counts are filled in
                // by the caller.
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata",
                        "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "btndownerror", "btndownall");
                this.getPageCache().put(CURRENT_STATUS, TERMINATOR);
                break;
            // 校验失败状态
            case VALIDATE_FAILED:
                this.getView().setVisible(Boolean.TRUE, "flestate", "btndownerror", "btndownall", "btnreupload", "flevalidatefail");
                this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata",
                        "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished");
                this.getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
                break;
            // Nothing succeeded: the fail panels show and the download-all button and success
            // panels are hidden.
            case NO_SUCCESS_BILL:
                this.getView().setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed");
                this.getView().setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall", "flefinished2");
                break;
            case NO_FAIL_BILL:
                // Nothing failed: the success panels show and both report download buttons are
                // hidden.
                this.getView().setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2");
                this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "btndownerror", "btndownall");
                break;
            case NO_SUCCESS_AND_FAIL_BILL:
                this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "flesuccess1", "flesuccess2");
                break;
            case "validateNoSuccessBill":
                // Validation finished with no valid bill, so the validation success count is
                // hidden and the fail panel shown.
                this.getView().setVisible(Boolean.TRUE, "flefail3");
                this.getView().setVisible(Boolean.FALSE, "flesuccess3", "btndownall");
                break;
            case "hasTimeRemaining":
                // Swaps the generic remaining-time tip for the minute and second display of the
                // storage step.
                this.getView().setVisible(Boolean.TRUE, "fleremaintime");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip");
                break;
            case "hasValidateTimeRemaining":
                // Same swap for the validation step's remaining time.
                this.getView().setVisible(Boolean.TRUE, "fleremaintime1");
                this.getView().setVisible(Boolean.FALSE, "lblremainingtip1");
                break;
            default:
                break;
        }
    }

    private void toBackground() {
        // The status must become BACK_RUN before close, or beforeClosed would see VALIDATE or
        // INSTORE and cancel the close again. The background task entry is then created with the
        // task id and file name.
        this.getPageCache().put(CURRENT_STATUS, BACK_RUN);
        this.closeForm();
        String taskPKId = this.getTaskPKId();
        String filename = (String) this.getModel().getValue("filename");
        HRImExptTaskServiceHelper.createBallTask(taskPKId, "import", filename, this.getView());
    }

    private void closeForm() {
        this.getView().close();
    }

    private void setStart(boolean start) {
        // Stored as the string "true" or "false".
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Renders one storage progress snapshot from the cached processing map. The first positive
     * finished count switches the step to INSTORE once; later calls only update the
     * "(finished/total)" label.
     */
    private void displayInfo(Map<String, Object> data) {
        Integer progress = (Integer) data.get("progress");
        Label lblprogress = getControl("lblprogress");
        lblprogress.setText(progress + "%");
        String finishedBillCount = (String) data.get("finishedBillCount");
        String totalBillCount = (String) data.get("totalBillCount");

        // finishedBillCount is a numeric string here; a blank value skips the count display, and
        // "0" does not trigger INSTORE.
        if (StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
            String sta = getPageCache().get(CURRENT_STATUS);
            if (!INSTORE.equalsIgnoreCase(sta)) {
                this.statusControlDisplay(INSTORE);
            }

            Label lblinstorevalue = getControl("lblinstorevalue");
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
        }

        Label lblremainingm = getControl("lblremainingm");
        Label lblremainings = getControl("lblremainings");
        Integer timeRemaining = (Integer) data.get("timeRemaining");
        // Remaining seconds are split into minutes and seconds: 125 gives "2" and "5". Under one
        // minute the minute part is "0" and panel flexmini is hidden.
        if (timeRemaining != null && timeRemaining > 0) {
            this.statusControlDisplay("hasTimeRemaining");
            String minite = String.valueOf(timeRemaining / 60);
            String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minite);
            lblremainings.setText(second);
            if ("0".equalsIgnoreCase(minite)) {
                this.getView().setVisible(Boolean.FALSE, "flexmini");
            }
        }

        // Keeps the latest total in the page cache.
        this.getView().getPageCache().put("totalBillCount", totalBillCount);
    }

    private String getTaskPKId() {
        // Null until startImportTask succeeds, so the cache paths built from it before that point
        // do not refer to a submitted task.
        return this.getPageCache().get("import_taskPKid");
    }

    private String getCurrentAppCacheKey() {
        // With task "7" and form id "F" the key is "EXPT_SUSPEND_F_7"; without a task id it is
        // "EXPT_SUSPEND_F".
        String taskId = StringUtils.isNotBlank(getTaskPKId()) ? "_" + getTaskPKId() : "";
        return "EXPT_SUSPEND_" + this.getEntityNumber() + taskId;
    }

    private String getEntityNumber() {
        // The page cache value wins; the "formId" custom parameter of the show parameter is used
        // only when the cached value is empty.
        String formId = this.getPageCache().get("formId");
        if (StringUtils.isEmpty(formId)) {
            formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
        }
        return formId;
    }

    /**
     * Validates the uploaded server file against the normal-area entries of the indicator group. A
     * failed result is thrown as an Exception carrying the service message, which upload() shows
     * to the user.
     */
    private void checkTemplate() throws Exception {
        this.getModel().getValue("extparam");
        String serverPath = (String) this.getModel().getValue(FILE_SERVER_URL);
        MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object indicatorgroupid = showParameter.getCustomParam("indicatorgroupid");

        DynamicObject dynamicObject = INDICATORGROUP_APPLICATION_SERVICE.queryIndicatorGroup(indicatorgroupid);
        DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
        List<Map<String, Object>> param = new ArrayList<>(10);
        // Builds the same kind of normal-area parameter list as template download, but without
        // numaccuracy.
        for (int i = 0; i < areaConfEntry.size(); i++) {
            //先查confid
            Long confId = areaConfEntry.get(i).getLong("areaconf");
            Long areaInstanceId = areaConfEntry.get(i).getLong("areainstance");
            DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("area");

            Long areaRegId = areaReg.getLong("id");
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("areainstance", areaInstanceId);
                map.put("confid", confId);
                map.put("entityName", "epa_genareaindicator");
                map.put("pageCustomParams", showParameter.getCustomParams());
                param.add(map);
            }
        }

        Result result = IndicatorImportService.templateValidate(serverPath, param);

        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        }

        // On success the data is a map of strings and values. The three sheet strings go to the
        // page cache and the row count, template id and operation type go to the model, so
        // startImportTask can forward them.
        Map<String, Object> ret = (Map<String, Object>) result.getData();
        this.getPageCache().put("sheetEntityMap", (String) ret.get("sheetEntityMap"));
        this.getPageCache().put("sheetRowCountMap", (String) ret.get("sheetRowCountMap"));
        this.getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
        this.getModel().setValue("totalrow", ret.get("totalrow"));
        this.getModel().setValue("tplpkid", ret.get("tplpkid"));
        this.getModel().setValue("optype", ret.get("optype"));
        Label lblimporttype = getControl("lblimporttype");
        // The label shows the operation type text returned by the check.
        lblimporttype.setText((String) ret.get("optypeText"));
    }

    /**
     * Packs the uploaded file, the template check results, the area configuration and the chosen
     * mode into the show parameter's custom parameter map and submits it as a new task. Returns
     * true and keeps the task id on success; otherwise it shows the message and returns false.
     */
    private boolean startImportTask() {
        final FormShowParameter showParameter = this.getView().getFormShowParameter();
        MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        Map<String, Object> params = showParameter.getCustomParams();
        params.put("formId", "epa_indicatorgroup");
        params.put("appId", "epa");
        params.put("routeAppId", "epa");
        params.put("oprtype", OprType.IMPORT.getValue());
        params.put("OprCategory", "new");
        params.put("entityType", "epa_genareaindicator");
        params.put("fileuploadid", this.getModel().getValue("fileuploadid"));
        params.put("fileSize", this.getModel().getValue("filesize"));
        // Submission time in epoch milliseconds; the result report's userStartTime is later parsed
        // as a long from a string.
        params.put("userStartTime", new Date().getTime());
        params.put("sheetEntityMap", this.getPageCache().get("sheetEntityMap"));
        // The page cache key "sheetRowCountMap" is sent under the parameter name "sheetCountRow".
        params.put("sheetCountRow", this.getPageCache().get("sheetRowCountMap"));
        params.put("areaConfigMap", this.getAreaConfigMap());
        params.put("effectSheetNames", this.getPageCache().get("effectSheetNames"));
        params.put("totalRow", this.getModel().getValue("totalrow"));
        params.put("fileUrl", this.getModel().getValue(FILE_SERVER_URL));
        params.put("fileName", this.getModel().getValue("filename"));
        // 导入模式：串行或并发
        params.put("serialModel", this.getModel().getValue("model"));
        // The current request context is sent as JSON together with the local IP address.
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        final String extparam = (String) this.getModel().getValue("extparam");
        params.put("extParam", extparam);

        Result result = IndicatorImportService.submitNewTask(params);

        if (result.isSuccess()) {
            // This id drives every later cache lookup, the stop and background actions and the
            // report downloads.
            this.getPageCache().put("import_taskPKid", String.valueOf((Object) result.getData()));
            return true;
        } else {
            this.getView().showMessage(result.getMsg());
            return false;
        }
    }

    /**
     * Reads the task's "result" and "urls" entries from the "epa" app cache. A system-forced stop
     * blocks any download. The download-all key picks errorFileForAllData and any other key picks
     * errorFileForErrorData; a missing urls map or a blank id shows a retry tip.
     */
    private void downErrorFile(String type) {
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        Map<String, String> customData = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        if ((Boolean) result.getOrDefault("sysTerminator", false)) {
            this.getView().showTipNotification(ResManager.loadKDString("系统发生异常已被迫中止，无法生产结果报告，请联系管理员。",
                    "IndicatorImportStartPlugin_10", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if ("btndownall".equals(type)) {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForAllData"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！",
                        "IndicatorImportStartPlugin_11", "opmc-epa-formplugin", new Object[0]));
                return;
            }

            // The stored value is an attachment id, turned into a full download URL before use.
            String url = UrlService.getAttachmentFullUrl(customData.get("errorFileForAllData"));
            this.getView().download(url);
        } else {
            if (customData == null || StringUtils.isBlank(customData.get("errorFileForErrorData"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！",
                        "IndicatorImportStartPlugin_11", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            String fileId = customData.get("errorFileForErrorData");
            String url = UrlService.getAttachmentFullUrl(fileId);
            this.getView().download(url);
        }
    }

    /**
     * Shows the final storage report; its log lines mark it as the concurrent-mode path. For
     * example, total "10" and success "7" give 3 failures, shown in both fail labels.
     */
    private void displayResultData(Map<String, Object> result) {
        Label lblinstorevalue = getControl("lblinstorevalue");
        Label lblresultstatics54 = getControl("lblresultstatics54");
        Label lblresultstatics541 = getControl("lblresultstatics541");
        String totalBillCount = (String) result.get("totalBillCount");
        // The finished-step count shows total over total, for example "(10/10)".
        lblinstorevalue.setText("(" + totalBillCount.concat("/").concat(totalBillCount) + ")");
        String userStartTime = (String) result.get("userStartTime");
        String userEndTime = (String) result.get("userEndTime");
        // The elapsed time is shown only when the result has an end time; both times are parsed as
        // long milliseconds.
        if (StringUtils.isNotBlank(userEndTime)) {
            final String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong(userEndTime), Long.parseLong(userStartTime));
            String remainingTime = String.format(ResManager.loadKDString("共耗时 %s",
                    "IndicatorImportStartPlugin_12", "opmc-epa-formplugin", new Object[0]), costTimeStr);
            lblresultstatics54.setText(remainingTime);
            lblresultstatics541.setText(remainingTime);
        }
        String successedBillCount = (String) result.get("successedBillCount");
        // 成功数为空时按0处理
        successedBillCount = successedBillCount == null ? "0" : successedBillCount;
        int lostCount = Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount);
        Label lblsuccesscount1 = getControl("lblsuccesscount1");
        Label lblsuccesscount2 = getControl("lblsuccesscount2");
        Label lblfailcount1 = getControl("lblfailcount1");
        Label lblfailcount2 = getControl("lblfailcount2");
        Label lbtotalcount1 = getControl("lbtotalcount1");
        Label lbtotalcount2 = getControl("lbtotalcount2");
        if (StringUtils.isNotBlank(successedBillCount) && StringUtils.isNotBlank(totalBillCount)) {
            lblsuccesscount1.setText(successedBillCount);
            lblsuccesscount2.setText(successedBillCount);
            lblfailcount1.setText(String.valueOf(lostCount));
            lblfailcount2.setText(String.valueOf(lostCount));
            lbtotalcount1.setText(totalBillCount);
            lbtotalcount2.setText(totalBillCount);

        }
        // Both checks are string comparisons and can both apply. With total "0" and success "0",
        // NO_SUCCESS_BILL runs first and NO_FAIL_BILL second.
        if (successedBillCount.equals("0")) {
            LOGGER.info("noSuccessBill_from_concurrentModel");
            this.statusControlDisplay(NO_SUCCESS_BILL);
        }
        if (successedBillCount.equals(totalBillCount)) {
            LOGGER.info("nofailBill_from_concurrentModel");
            this.statusControlDisplay(NO_FAIL_BILL);
        }
        String finishedBillCount = (String) result.get("finishedBillCount");

        // After a user stop, with total 10, finished 6 and success 4, the stopped count is 4 and
        // the real error count is 2. The error count overwrites only lblfailcount1.
        boolean userHasTerminator = (boolean) result.getOrDefault("userHasTerminator", false);
        if (userHasTerminator) {
            LOGGER.info("userHasTerminator_from_concurrentModel");
            this.statusControlDisplay(TERMINATOR);
            Label lblterminatorcount = getControl("lblterminatorcount");
            int terminatorcount = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
            lblterminatorcount.setText(String.valueOf(terminatorcount));
            //这里的失败是真正的失败
            int errorCount = Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
            lblfailcount1.setText(String.valueOf(errorCount));
            // Equal only when nothing was finished before the stop, so all success and fail panels
            // are hidden.
            if (totalBillCount.equals(String.valueOf(terminatorcount))) {
                LOGGER.info("noSuccessAndFailBill_from_concurrentModel");
                this.statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
            }
        }

        // A system-forced stop is reported as an error after the counts have been drawn.
        if ((boolean) result.getOrDefault("sysTerminator", false)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统发生异常已被迫中止，无法生产结果报告，请联系管理员。",
                    "IndicatorImportStartPlugin_10", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * The same name goes to all seven labels, which appear on different steps and each act as a
     * download link for the uploaded file.
     */
    private void displayFilename(String filename) {
        Label lblfilename1 = getControl("lblfilename1");
        Label lblfilename2 = getControl("lblfilename2");
        Label lblfilename3 = getControl("lblfilename3");
        Label lblfilename4 = getControl("lblfilename4");
        Label lblfilename5 = getControl("lblfilename5");
        Label lblfilename6 = getControl("lblfilename6");
        Label lblfilename7 = getControl("lblfilename7");

        lblfilename1.setText(filename);
        lblfilename2.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
        lblfilename6.setText(filename);
        lblfilename7.setText(filename);
    }

    /**
     * Finds the combo item of the "importtype" property whose value equals val and shows its
     * localized name. With no match the label is set to empty text.
     */
    private void displayImporttype(DynamicObject tpl, String val) {
        DynamicProperty prop = tpl.getDynamicObjectType().getProperty("importtype");
        ComboProp comboProp = (ComboProp) prop;
        String name = "";
        for (ValueMapItem item : comboProp.getComboItems()) {
            if (item.getValue().equals(val)) {
                name = item.getName().getLocaleValue();
                break;
            }
        }
        Label lblimporttype = getControl("lblimporttype");
        lblimporttype.setText(name);
    }

    /**
     * 入库进度条处理，数值最多到99
     * 有结果时置为99，然后再结束所有处理器
     *
     * @param evt
     */
    private void dealOnProgress(ProgressEvent evt) {
        // There are three cases. A cached result during INSTORE finishes the import and draws the
        // report. A cached result during VALIDATE moves to INSTORE. Without a result, the
        // processing snapshot is shown; if it is missing too, the tick returns with the progress
        // unchanged.
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        String status = this.getPageCache().get(CURRENT_STATUS);
        if (result != null && INSTORE.equalsIgnoreCase(status)) {
            evt.setProgress(99);
            this.statusControlDisplay(FINISHED);
            this.displayResultData(result);
        } else if (result != null && VALIDATE.equalsIgnoreCase(status)) {
            evt.setProgress(99);
            this.statusControlDisplay(INSTORE);
        } else if (result == null) {
            Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
            if (data == null) return;
            final Map<String, Integer> virtualProcess;
            Integer progress = (Integer) data.get("progress");
            // A reported 100 or more is held at 99, so the bar never completes before a result
            // entry exists.
            if (progress >= 100) {
                progress = 99;
                data.put("progress", progress);
            } else if (progress < 90) {
                // 不可终止时使用虚拟进度数据
                String stat = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "status"), String.class);
                if ("canotstop".equals(stat)) {
                    this.getView().setVisible(Boolean.FALSE, "btnstop");
                    virtualProcess = MethodUtil.getVirtualProcess(progress, (Integer) data.get("timeRemaining"),
                            Float.parseFloat((String) data.get("finishedBillCount")),
                            Integer.parseInt((String) data.get("totalBillCount")));
                    data.put("progress", virtualProcess.get("progress"));
                    data.put("timeRemaining", virtualProcess.get("timeRemaining"));
                    Integer finishedBillCount = virtualProcess.get("finishedBillCount");
                    if (ObjectUtils.isNotEmpty(finishedBillCount)) {
                        data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
                    }
                }
            }
            evt.setProgress((Integer) data.get("progress"));
            this.displayInfo(data);
        }
    }

    /**
     * 校验进度条处理
     *
     * @param evt
     */
    private void dealOnProgressForVali(ProgressEvent evt) {
        Label lblvalidateprocess1 = getControl("lblvalidateprocess1");
        Label lblvalidateprocess2 = getControl("lblvalidateprocess2");
        IHRAppCache cache = HRAppCache.get("epa");
        Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
        if (data == null) return;
        Integer finishedValidateBillCount = Integer.parseInt((String) data.getOrDefault("finishedValidateBillCount", "0"));
        Integer totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
        Map<String, Object> resultData = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        //校验完成后，进入到后续状态
        if (resultData != null) {
            finishedValidateBillCount = Integer.parseInt((String) resultData.getOrDefault("finishedValidateBillCount", "0"));
            Integer successedValidateBillCount = Integer.parseInt((String) resultData.getOrDefault("successedValidateBillCount", "0"));
            totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
            this.dealOnProgressForValiResult(evt, totalBillCount, finishedValidateBillCount, successedValidateBillCount, resultData);
        } else {
            //按缓存中的完成数计算进度
            if (finishedValidateBillCount.intValue() > 0) {
                // Truncated percentage: 37 of 120 gives 30.83, shown as 30. With a total of 0 the
                // float division is infinite, the int cast gives Integer.MAX_VALUE, and the clamp
                // below turns it into 99.
                int progress = (int) (((float) finishedValidateBillCount / (float) totalBillCount) * 100);
                if (progress >= 100) {
                    progress = 99;
                } else if (progress == 0) {
                    progress = 1;
                }
                evt.setProgress(progress);
                lblvalidateprocess1.setText("(" + finishedValidateBillCount + "/" + totalBillCount + ")");
                lblvalidateprocess2.setText(progress + "%");

                Label lblremainingm1 = getControl("lblremainingm1");
                Label lblremainings1 = getControl("lblremainings1");
                Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
                // Same minute and second split as storage: 75 seconds shows "1" and "15". Under a
                // minute panel flexmini1 is hidden.
                if (validateTimeRemaining != null && validateTimeRemaining > 0) {
                    this.statusControlDisplay("hasValidateTimeRemaining");
                    String minite = String.valueOf(validateTimeRemaining / 60);
                    String second = String.valueOf(validateTimeRemaining % 60);
                    lblremainingm1.setText(minite);
                    lblremainings1.setText(second);
                    if ("0".equalsIgnoreCase(minite)) {
                        this.getView().setVisible(Boolean.FALSE, "flexmini1");
                    }
                }
            }
        }
    }

    /**
     * Ends the validation step. The validation bar stops first. Storage can begin only when every
     * bill passed, and then only if the step is still VALIDATE. Otherwise the storage bar stops as
     * well, and the result is shown as a user stop or as a validation failure.
     */
    private void dealOnProgressForValiResult(ProgressEvent evt, Integer totalBillCount, Integer finishedValidateBillCount, Integer successedValidateBillCount, Map<String, Object> resultData) {
        evt.setProgress(99);
        //先stop对应的进度条
        this.stopProcesser(VALIDATE);
        // Integer.equals compares values, so 10 and 10 count as equal even for boxed instances.
        if (successedValidateBillCount.equals(totalBillCount)) {
            //成功，成功数=总数时才能进入入库阶段
            if (VALIDATE.equalsIgnoreCase(getPageCache().get(CURRENT_STATUS))) {
                this.statusControlDisplay(INSTORE);
            }
        } else {
            this.stopProcesser(INSTORE);

            // After a user stop, with total 10, validated 6 and success 5, the stopped count is 4
            // and the error count is 1. The result panels are then chosen in order: nothing
            // validated, no successes, no errors.
            if (resultData != null && (boolean) resultData.getOrDefault("userHasTerminator", false)) {
                LOGGER.info("userHasTerminator_from_serialModel");
                this.statusControlDisplay(TERMINATOR);
                Label lbtotalcount1 = getControl("lbtotalcount1");
                lbtotalcount1.setText(String.valueOf(totalBillCount));

                Label lblterminatorcount = getControl("lblterminatorcount");
                int terminatorcount = totalBillCount - finishedValidateBillCount;
                lblterminatorcount.setText(String.valueOf(terminatorcount));
                //这里的失败是真正的失败
                int errorCount = finishedValidateBillCount - successedValidateBillCount;
                Label lblsuccesscount1 = getControl("lblsuccesscount1");
                lblsuccesscount1.setText(String.valueOf(successedValidateBillCount));
                Label lblfailcount1 = getControl("lblfailcount1");
                lblfailcount1.setText(String.valueOf(errorCount));
                if (totalBillCount.equals(terminatorcount)) {
                    this.statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
                } else if (successedValidateBillCount.equals(0)) {
                    LOGGER.info("noSuccessAndFailBill_from_serialModel");
                    this.statusControlDisplay(NO_SUCCESS_BILL);
                } else if (errorCount == 0) {
                    LOGGER.info("nofailBill_from_serialModel");
                    this.statusControlDisplay(NO_FAIL_BILL);
                }
                // The stop report replaces the validation-failure report, so the return skips
                // VALIDATE_FAILED.
                return;
            }

            this.statusControlDisplay(VALIDATE_FAILED);

            Label lblfailcount3 = getControl("lblfailcount3");
            // Failures here are total minus successes: total 10 and 7 valid bills give 3.
            lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));
            Label lbtotalcount3 = getControl("lbtotalcount3");
            lbtotalcount3.setText(String.valueOf(totalBillCount));
            // The success count label is filled only when at least one bill passed; otherwise the
            // no-success sub-state hides it.
            if (successedValidateBillCount > 0) {
                Label lblsuccesscount3 = getControl("lblsuccesscount3");
                lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
            } else {
                this.statusControlDisplay("validateNoSuccessBill");
            }
            if (resultData != null) {
                Label lblresultstatics5411 = getControl("lblresultstatics5411");
                // The result's end and start times are millisecond strings, and the elapsed time
                // omits milliseconds.
                final String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong((String) resultData.get("userEndTime")), Long.parseLong((String) resultData.get("userStartTime")));
                String remainingTime = String.format(ResManager.loadKDString("共耗时 %s",
                        "IndicatorImportStartPlugin_12", "opmc-epa-formplugin", new Object[0]), costTimeStr);
                lblresultstatics5411.setText(remainingTime);
            }
        }
    }

    /**
     * Resets the chosen bar to 0 before starting it, so a restarted step does not continue from an
     * old percentage. Any type other than INSTORE or VALIDATE does nothing.
     */
    private void startProcesser(String type) {
        if (INSTORE.equals(type)) {
            ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
            bar.setPercent(0);
            bar.start();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
            bar.setPercent(0);
            bar.start();
        }
    }

    /**
     * Stops the bar of the given step; other types are ignored. Callers often stop both bars, and
     * the code does not check whether a bar is running first.
     */
    private void stopProcesser(String type) {
        LOGGER.info("stopProcesser_type=" + type);
        if (INSTORE.equals(type)) {
            ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
            bar.stop();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
            bar.stop();
        }
    }

    /**
     * Deletes the local temp file named in the model. Any failure is only logged, so this can run
     * from the finally block and again on the template-failure path without interrupting upload().
     */
    private void deleteLocalFile() {
        try {
            ImportFileUtil.deleteLocalTempFile((String) this.getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }
}

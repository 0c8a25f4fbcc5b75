/*
 * Runs a step-by-step page that imports indicator data from an uploaded spreadsheet into an
 * activity evaluation object. The steps are upload, template check, optional mode choice, start,
 * validation progress, storing progress, and result display with report downloads. upload()
 * fetches the file, sends it to the file server and calls checkTemplate, which keeps sheet maps in
 * the page cache; the start button then calls startImportTask, which submits the task and stores
 * its id under "import_taskPKid". Both progress bars poll the shared "epa" app cache by that task
 * id, reading its "processing", "result", "status" and "urls" entries. statusControlDisplay
 * switches the visible panels and records the step in CURRENT_STATUS, which the close, stop and
 * progress handlers read, so the task id and step must be set before those handlers can act.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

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
import kd.bos.extplugin.PluginFilter;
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
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.api.HRImExptTaskServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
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
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorImportPermissionServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin that also receives upload events from the attachment panel and the re-upload button,
 * and ticks from both progress bars; apart from canClosePage, its step state lives in the page
 * cache and the data model rather than in fields.
 */
public class ObjIndImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener {
	private static final Log LOGGER = LogFactory.getLog(ObjIndImportStartPlugin.class);
	/**
	 * Key of the storing progress bar; its ticks go to dealOnProgress, and it is started as soon
	 * as a task is submitted.
	 */
	private static final String PROGRESSBARAP = "progressbarap"; // 控件名称

	/**
	 * Key of the validation progress bar; its ticks go to dealOnProgressForVali, and
	 * statusControlDisplay starts it only when the VALIDATE step runs in serial mode.
	 */
	private static final String PROGRESSBARAPVALI = "progressbarapvali";// 控件名称
	/**
	 * Model field holding the file-server URL returned by the upload; the start button refuses to
	 * run while it is empty, and every INIT reset sets it to "".
	 */
	private static final String FILE_SERVER_URL = "serverUrl";
	/**
	 * Page-cache key that setStart writes as "true" or "false" when the user sends the import to
	 * the background.
	 */
	private static final String CACHEKEY_ISSTART = "isstart";
	// 串行或者并行
	private static final String CONCURRENT = "concurrent";
	/**
	 * Callback id of the error dialog shown when the template check fails; when that dialog
	 * closes, confirmCallBack clears the attachment panel.
	 */
	private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";

	// 当前页面状态
	private static final String CURRENT_STATUS = "currentStatus";
	// 中台关闭页面执行后台运行
	private static final String BACK_RUN = "backRun";
	// 初始状态
	private static final String INIT = "init";
	// 打开文件上传的状态
	private static final String UPLOAD = "upload";
	// 选择模式：串行或者并行模式
	private static final String SELECT_MODLE = "selectModle";
	// 数据校验中
	private static final String VALIDATE = "validate";
	// 数据校验失败
	private static final String VALIDATE_FAILED = "validateFailed";
	// 入库中
	private static final String INSTORE = "instore";
	// 导入完成
	private static final String FINISHED = "finished";
	// 终止
	private static final String TERMINATOR = "terminator";
	// 没有失败的
	private static final String NO_FAIL_BILL = "noFailBill";
	// 没有成功的
	private static final String NO_SUCCESS_BILL = "noSuccessBill";
	// 终止后，没有成功的
	private static final String NO_SUCCESS_AND_FAIL_BILL = "noSuccessAndFailBill";

	/**
	 * Page-cache key read in the UPLOAD step and compared, ignoring case, with the literal
	 * "false".
	 */
	private static final String ENABLE_SELECT_MODEL_VIEW = "enableSelectModelView";

	/**
	 * Page-cache key read in the SELECT_MODLE step: only the value "false" hides panel
	 * flexpanelap6, and any other value, including a missing entry, shows it.
	 */
	private static final String ENABLE_SELECT_MODEL_ITEM = "enableSelectModelItem";

	/**
	 * Shared service used to load the activity evaluation object; its "areaentry" rows drive
	 * template generation, the template check and the area configuration sent with the task.
	 */
	private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService
			.getInstance();

	// 当前页面是否可关闭
	private boolean canClosePage = true;

	/**
	 * Wires every control this page reacts to; a control key left out of the click list never
	 * reaches click(), even if a case for it exists there.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btndowntpl", "lblviewhis", "btnupstep", "btndownstep", "btnstart", "btnstop",
				"btnbackground", "btndownerror", "btndownall", "btnreupload", "lblfilename1", "lblfilename2",
				"lblfilename3", "lblfilename4", "lblfilename5", "lblfilename6", "lblfilename7");

		// Uploads from the attachment panel and from the re-upload button both arrive in upload(),
		// which tells them apart by the shape of the URL entries.
		AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("fileupload");
		attachmentPanel.addUploadListener(this);

		Button btnreupload = (Button) this.getView().getControl("btnreupload");
		btnreupload.addUploadListener(this);

		// Both bars share onProgress, which dispatches on the bar's key.
		ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
		bar.addProgressListener(this);

		ProgressBar barvali = (ProgressBar) this.getView().getControl(PROGRESSBARAPVALI);
		barvali.addProgressListener(this);

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

	}

	/**
	 * Resets the page to the INIT step before data is bound, so the first view shows the upload
	 * area with serial mode selected and no server URL.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		statusControlDisplay(INIT);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Dispatches each progress tick to the validation or storing handler by bar key; any Throwable
	 * from them is logged and shown as an error notification instead of being thrown back to the
	 * caller.
	 */
	@Override
	public void onProgress(ProgressEvent evt) {
		ProgressBar source = (ProgressBar) evt.getSource();
		try {
			if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
				dealOnProgressForVali(evt);
			} else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
				dealOnProgress(evt);
			}

			// 进度为零时置为1
			if (evt.getProgress() == 0) {
				// This also applies when a handler returned early because the cache held no data
				// yet, so a tick never leaves the bar at 0.
				evt.setProgress(1);
			}
		} catch (Throwable e) {
			LOGGER.error("dealOnProgress_exception.", e);
			getView()
					.showErrorNotification(
							ResManager.loadKDString("进度展示处理异常！请联系管理员。", "ObjIndImportStartPlugin_0",
									"opmc-epa-formplugin", new Object[0]));
		}
	}

	/**
	 * Handles a finished upload: it copies the file locally, records name, size and path in the
	 * model, pushes the file to the file server, deletes the local copy and checks the template.
	 * On success the page moves to UPLOAD; on a failed template check it shows a dialog and
	 * returns to INIT.
	 */
	@Override
	public void upload(UploadEvent evt) {
		// 取文件上传对象全路径名
		Object[] urls = evt.getUrls();
		// An event with no URLs does nothing.
		if (urls.length > 0) {
			String localPath = "";
			String filename = "";
			String filesize = "";
			try {
				// Map entries carry the file's "url", "name" and "size"; the file is fetched into
				// a temporary local path and the name and size are taken from the map.
				if (urls[0] instanceof Map) {
					Map map = (Map) urls[0];
					String url = (String) map.get("url");
					localPath = ImportFileUtil.downloadTempFile(url);
					// 取文件名称
					filename = (String) map.get("name");
					filesize = String.valueOf(map.get("size"));
				} else {
					// In the plain-string case the page is reset first, which also clears the
					// server URL and the attachment panel before the new file is processed.
					statusControlDisplay(INIT);
					String url = String.valueOf(urls[0]);
					// 文件全名
					if (url.lastIndexOf("/") != -1) {
						filename = url.substring(url.lastIndexOf("/") + 1);
					}
					localPath = ImportFileUtil.downloadFile(url);
					FileService service = FileServiceFactory.getAttachmentFileService();
					// Once a local copy exists, the file is removed from the attachment file
					// service.
					service.delete(url);

					// 文件大小
					File file = new File(localPath);
					// Size is the local copy's length in bytes, kept as a string like the map
					// case.
					filesize = String.valueOf(file.length());

				}
			} catch (IOException ioException) {
				// A download failure stops here, before any model value is written.
				LOGGER.error(ioException);
				getView().showErrorNotification(ioException.getMessage());
				return;
			}

			// The local path goes into the model before the upload because deleteLocalFile reads
			// it from "filelocalpath".
			IDataModel model = this.getModel();
			model.setValue("filename", filename);
			model.setValue("filesize", filesize);
			model.setValue("filelocalpath", localPath);
			displayFilename(filename);

			try {
				// The returned map supplies serverUrl, read by checkTemplate and by the start
				// button; uploadId, sent with the task; and clientUrl, downloaded when a filename
				// label is clicked.
				Map<String, String> result = ImportFileUtil.uploadFile(filename, localPath);
				model.setValue(FILE_SERVER_URL, result.get("serverUrl"));
				model.setValue("fileuploadid", result.get("uploadId"));
				model.setValue("clientUrl", result.get("clientUrl"));
			} catch (Throwable e) {
				LOGGER.error("", e);
				getView().showErrorNotification(e.getMessage());
				return;
			} finally {
				// The finally block removes the local copy whether the upload succeeded or threw.
				deleteLocalFile();
			}
			try {
				// checkTemplate reads the server URL set just above, so it must run after the
				// upload.
				checkTemplate();
			} catch (Throwable exception) {
				LOGGER.error(exception);
				deleteLocalFile();
				// The dialog carries CHECK_TEMPLATE_CALLBACK, so closing it clears the attachment;
				// INIT then also clears the server URL, which keeps the start button from using a
				// file that failed the check.
				CommonUtil.showMessage(getView(),
						ResManager.loadKDString("数据模板校验异常", "ObjIndImportStartPlugin_1",
								"opmc-epa-formplugin", new Object[0]),
						exception.getMessage(), new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
				statusControlDisplay(INIT);
				return;
			}

			// The UPLOAD step is shown only when both the upload and the template check succeeded.
			statusControlDisplay(UPLOAD);
			return;
		}
	}

	/**
	 * Runs the permission extension point for the "from" custom parameter: the built-in
	 * implementation is wrapped in an HR plugin proxy, and any registered replacement is called in
	 * its place. It returns false and shows the message only when the first returned message is
	 * non-empty; an empty list, or an empty first message, lets the import go on.
	 */
	protected boolean checkActivityPermission() {
		String from = (String) getView().getFormShowParameter().getCustomParam("from");
		IndicatorImportPermissionService indicatorImportPermissionService = new IndicatorImportPermissionServiceImpl();
		HRPluginProxy<IndicatorImportPermissionService> proxy = HRPlugInProxyFactory.create(
				indicatorImportPermissionService, IndicatorImportPermissionService.class,
				"kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService#checkActivityPermission",
				(PluginFilter) null);
		List<String> msgList = proxy.callReplaceIfPresent(
				permissionService -> permissionService.checkActivityPermission(from));
		// Only the first message is examined; later ones are ignored.
		if (msgList.size() > 0) {
			String msg = msgList.get(0);
			if (!HRStringUtils.isEmpty(msg)) {
				getView().showErrorNotification(msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles clicks by control key; the cases below cover the step buttons, template download,
	 * start and stop, background run, file and report downloads, and the history list.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			// 重新上传
			case "btnreupload":
				// Going back to INIT clears the uploaded file, so the user must upload and pass
				// the template check again.
				statusControlDisplay(INIT);
				break;

			// 第一步上一步
			case "btnupstep":
				statusControlDisplay(UPLOAD);
				break;

			// 第二步下一步
			case "btndownstep":
				statusControlDisplay(SELECT_MODLE);
				break;
			// 下载模板
			case "btndowntpl":
				// Builds one template parameter map per area row of the activity evaluation object
				// and asks the service for a template file URL to download.
				FormShowParameter showParameter = this.getView().getFormShowParameter();
				Object actevalObjId = showParameter.getCustomParam("actevalObjid");
				// The "numaccuracy" parameter must be a numeric string; a missing or non-numeric
				// value makes parseInt throw NumberFormatException.
				Integer numAccuracy = Integer.parseInt((String) showParameter
						.getCustomParam("numaccuracy"));
				DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);
				DynamicObjectCollection areaConfEntry = dynamicObject
						.getDynamicObjectCollection("areaentry");
				List<Map<String, Object>> param = new ArrayList<>(10);
				for (int i = 0; i < areaConfEntry.size(); i++) {
					Long confId = areaConfEntry.get(i).getLong("areaconf");
					long areains = areaConfEntry.get(i).getLong("areains");
					DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("areareg");
					Long areaRegId = areaReg.getLong("id");
					// Only rows registered to the normal indicator area go into the template;
					// plus/minus and attachment areas appear only in getAreaConfigMap.
					if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
						Map<String, Object> map = new HashMap<String, Object>(16);
						map.put("confid", confId);
						map.put("areains", areains);
						map.put("entityName", "epa_genareaind_assign");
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
			// 开始执行
			case "btnstart":
				// Checks run in this order: permission, then that an uploaded file passed the
				// template check, then task submission.
				if (!checkActivityPermission()) {
					return;
				}
				// 需要上传并比对模版，比对通过后，才可以执行开始按钮
				String path = (String) getModel().getValue(FILE_SERVER_URL);
				// Every INIT reset sets this value to "", including the one after a failed
				// template check, so a non-empty value means the last upload reached the template
				// check without it failing.
				if (StringUtils.isEmpty(path)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("请上传数据文件后操作。", "ObjIndImportStartPlugin_4",
									"opmc-epa-formplugin", new Object[0]));
					return;
				}

				// On success the task id is in the page cache and the storing bar starts polling;
				// VALIDATE then also starts the validation bar in serial mode. On failure
				// startImportTask has already shown its message, and the page is reset and closed.
				boolean ret = startImportTask();
				if (ret) {
					// 启动入库进度条
					startProcesser(INSTORE);
					statusControlDisplay(VALIDATE);
				} else {
					statusControlDisplay(INIT);
					closeForm();
				}
				break;

			case "btnstop":
				// A true result means the task could still be stopped, and the HR import/export
				// task helper is told to stop it as well.
				boolean terminatorFlag = TaskService.terminatorTask(getTaskPKId(),
						ImportCacheKeyType.IMPORT);
				if (terminatorFlag) {
					HRImExptTaskServiceHelper.terminatorTask(getTaskPKId(),
							ImportCacheKeyType.IMPORT);
					getView().showSuccessNotification(
							ResManager.loadKDString("引入数据已被终止。", "ObjIndImportStartPlugin_5",
									"opmc-epa-formplugin", new Object[0]));
				} else {
					// Here the task can no longer be stopped. Below 90% the bar is advanced with a
					// virtual progress value worked out from the current percent, remaining
					// seconds and bill counts, before the tip is shown.
					ProgressBar bar = (ProgressBar) this.getView().getControl(PROGRESSBARAP);
					if (bar.getPercent() < 90) {
						IHRAppCache cache = HRAppCache.get("epa");
						Map<String, Object> data = (Map) cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
								ImportCacheKeyType.IMPORT, "processing"), Map.class);
						if (data != null) {
							// The processing entry holds finishedBillCount and totalBillCount as
							// strings and timeRemaining as an Integer, hence the parsing and
							// casts.
							Map<String, Integer> virtualProcess = MethodUtil.getVirtualProcess(
									bar.getPercent(), (Integer) data.get("timeRemaining"),
									Float.parseFloat((String) data.get("finishedBillCount")),
									Integer.parseInt((String) data.get("totalBillCount")));
							data.put("progress", virtualProcess.get("progress"));
							data.put("timeRemaining", virtualProcess.get("timeRemaining"));
							Integer finishedBillCount = virtualProcess.get("finishedBillCount");
							// finishedBillCount is replaced only when the virtual progress
							// returned one; otherwise the cached count stays.
							if (ObjectUtils.isNotEmpty(finishedBillCount)) {
								data.put("finishedBillCount", String.valueOf(virtualProcess.get("finishedBillCount")));
							}
							displayInfo(data);
							bar.setPercent((Integer) data.get("progress"));
						}
					}
					getView().showTipNotification(
							ResManager.loadKDString("引入数据即将完成，无法终止。",
									"ObjIndImportStartPlugin_6",
									"opmc-epa-formplugin", new Object[0]));
				}
				break;

			// 执行在后台继续执行
			case "btnbackground":
				// Puts the page key in the app cache under itself, marks the page as started and
				// closes it while the task keeps running.
				IHRAppCache cache2 = HRAppCache.get("epa");
				cache2.put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
				setStart(true);
				closeForm();
				break;

			case "lblfilename1":
			case "lblfilename2":
			case "lblfilename3":
			case "lblfilename4":
			case "lblfilename5":
			case "lblfilename6":
			case "lblfilename7":
				// All seven filename labels download the client URL recorded at upload time.
				this.getView().download((String) getModel().getValue("clientUrl"));
				break;
			// 下载全数据
			case "btndownall":
				// Both report buttons share downErrorFile, which picks the file by the button key.
				downErrorFile("btndownall");
				break;
			// 下载错误数据
			case "btndownerror":
				downErrorFile("btndownerror");
				break;

			case "lblviewhis":
				// Opens the task info list in a new main tab, filtered to tasks the current user
				// created and to the import operation type.
				ListShowParameter showParameterHis = new ListShowParameter();
				showParameterHis.setBillFormId("hies_taskinfo");
				ListFilterParameter list = new ListFilterParameter();
				list.setFilter(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
				showParameterHis.setListFilterParameter(list);
				showParameterHis.setCustomParam("oprtype", OprType.IMPORT.getValue());
				showParameterHis.setCustomParam("isHyperlink4Oprtype", Boolean.FALSE);
				showParameterHis.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 将页面的其他参数传递到列表页面,便于判断用户权限
				showParameterHis.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
				showParameterHis.setCustomParam("checkRightAppId", "15NPDX/GJFOO");
				this.getView().showForm(showParameterHis);
				break;
			default:
				break;

		}
	}

	/**
	 * Maps each area's custom name to its settings: for rows of the normal, plus/minus and
	 * attachment areas it records the config id, area registration id, area instance, assignment
	 * entity and config entity, then calls genAreaCusName. Rows of any other area registration are
	 * skipped.
	 */
	private Map<String, Map<String, Object>> getAreaConfigMap() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object actevalObjId = showParameter.getCustomParam("actevalObjid");
		DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);
		DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
		// A HashSet drops rows whose maps come out equal.
		Set<Map<String, Object>> param = new HashSet<Map<String, Object>>(10);
		for (DynamicObject object : areaConfEntry) {
			Long confId = object.getLong("areaconf");
			Long areaInstanceId = object.getLong("areains");
			DynamicObject areaReg = object.getDynamicObject("areareg");
			Long areaRegId = areaReg.getLong("id");
			Map<String, Object> map = new HashMap<String, Object>(16);
			map.put("confid", confId);
			map.put("areaRegId", areaRegId);
			map.put("areainstance", areaInstanceId);
			if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
				map.put("entityName", "epa_genareaind_assign");
				map.put("confEntity", "epa_normalconf");
				// The map returned below is keyed by each map's "areacustname" entry, which this
				// method does not put itself.
				IndicatorImportService.genAreaCusName(map);
				param.add(map);
			} else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
				map.put("entityName", "epa_addsubareaind_assign");
				map.put("confEntity", "epa_plusminusconf");
				IndicatorImportService.genAreaCusName(map);
				param.add(map);
			} else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
				map.put("entityName", "epa_attachareaind_assign");
				map.put("confEntity", "epa_attachconf");
				IndicatorImportService.genAreaCusName(map);
				param.add(map);
			}
		}
		// On duplicate custom names the later map in the stream wins; since a HashSet is iterated
		// in no set order, that is not the later row of "areaentry".
		return param
				.stream()
				.collect(Collectors.toMap(dyc -> (String) dyc.get("areacustname"), dyc -> dyc, (key, keylast) -> keylast));

	}

	/**
	 * While validating or storing a submitted task, closing is cancelled and the user is asked
	 * instead whether to move the import to the background; in every other step, or before a task
	 * id exists, the page closes normally.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		String status = this.getPageCache().get(CURRENT_STATUS);
		if (VALIDATE.equalsIgnoreCase(status) || INSTORE.equalsIgnoreCase(status)) {
			canClosePage = false;
		} else {
			canClosePage = true;
		}
		// Without a task id nothing runs in the background, so even these steps may close.
		if (!canClosePage && StringUtils.isNotBlank(this.getTaskPKId())) {
			this.getView().showConfirm(
					ResManager.loadKDString("您确认要把引入转为后台执行？",
							"ObjIndImportStartPlugin_7",
							"opmc-epa-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btnback", this));
			event.setCancel(true);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
		super.confirmCallBack(messageboxclosedevent);
		if (StringUtils.equals("btnback", messageboxclosedevent.getCallBackId())) {
			if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
				IFormView parentView = this.getView().getParentView();
				if (parentView != null) {
					parentView.showSuccessNotification(
							ResManager.loadKDString("已成功转入后台。",
							"ObjIndImportStartPlugin_8",
							"opmc-epa-formplugin", new Object[0]));
					// Sends the parent view's pending actions, such as the notification just
					// added, to the client.
					this.getView().sendFormAction(parentView);
				}
				// Both bars are stopped so this page no longer polls the cache.
				stopProcesser(VALIDATE);
				stopProcesser(INSTORE);
				// toBackground writes BACK_RUN before it closes the page, so beforeClosed no
				// longer sees VALIDATE or INSTORE and lets the close through.
				toBackground();
			}
		} else if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
			// The template-error dialog clears the attachment whatever button closed it.
			removeAttachmentPanel(getView());
		}
	}

	/**
	 * 移除附件 清空附件上传组件
	 *
	 * @param view 当前页面
	 */
	private void removeAttachmentPanel(IFormView view) {
		// Removes only the first attachment entry; an empty or null list leaves the panel as it
		// is.
		AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("fileupload");
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		if (CollectionUtils.isNotEmpty(attachmentData)) {
			attachmentPanel.remove(attachmentData.get(0));
		}
	}

	/**
	 * 根据不同阶段控制按钮的显示
	 *
	 * @param type        状态
	 */
	private void statusControlDisplay(String type) {
		// Two kinds of type are handled. Step types (INIT, UPLOAD, SELECT_MODLE, VALIDATE,
		// INSTORE, FINISHED, TERMINATOR, VALIDATE_FAILED) switch whole panel groups and write
		// CURRENT_STATUS. Overlay types (the result variants and the remaining-time types) only
		// toggle a few controls and leave CURRENT_STATUS unchanged, so they must be applied after
		// the step they refine. Any other value only logs.
		LOGGER.info("statusControlDisplay=" + type);

		String enableSelectModelItem = this.getPageCache().get(ENABLE_SELECT_MODEL_ITEM);
		String enableSelectModelView = this.getPageCache().get(ENABLE_SELECT_MODEL_VIEW);
		switch (type) {
			case INIT:
				// INIT resets the progress labels to "1%" or empty and shows the upload area and
				// every result sub-panel, which the overlays later hide again.
				Label lblprogress = (Label) this.getControl("lblprogress");
				lblprogress.setText("1%");
				Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
				lblinstorevalue.setText("");
				Label lblvalidateprocess1 = (Label) this.getControl("lblvalidateprocess1");
				lblvalidateprocess1.setText("");
				Label lblvalidateprocess2 = (Label) this.getControl("lblvalidateprocess2");
				lblvalidateprocess2.setText("1%");

				this.getView().setVisible(Boolean.TRUE, "flefleupload", "lblremainingtip", "lblremainingtip1",
						"flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2",
						"flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3");

				this.getView().setVisible(Boolean.FALSE, "flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1");
				this.getView().setEnable(Boolean.TRUE, "radserial", "radconcurrent");
				// Serial is the default mode; VALIDATE treats any value other than "concurrent" as
				// serial.
				this.getModel().setValue("model", "serial");
				this.getModel().setValue(FILE_SERVER_URL, "");
				removeAttachmentPanel(getView());
				getPageCache().put(CURRENT_STATUS, INIT);
				break;
			// 打开文件上传的状态
			case UPLOAD:
				boolean hasHis = false;
				// 隐藏下一步，显示开始
				if (!hasHis) {
					if ("false".equalsIgnoreCase(enableSelectModelView)) {
						this.getView().setVisible(Boolean.TRUE, "btnstart");
						this.getView().setVisible(Boolean.FALSE, "btndownstep");
					} else {
						this.getView().setVisible(Boolean.FALSE, "btndownstep");
						this.getView().setVisible(Boolean.TRUE, "btnstart");
					}
				} else {
					this.getView().setVisible(Boolean.FALSE, "btndownstep");
					this.getView().setVisible(Boolean.TRUE, "btnstart");
				}

				// UPLOAD shows the uploaded-file area and re-upload button and hides the upload,
				// mode, progress and result panels.
				this.getView().setVisible(Boolean.TRUE, "flestate", "flefinishedupload", "btnreupload");

				// 隐藏选择模式的区域
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "fleselectmodel", "flevalidata", "flevalidata2",
						"fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror",
						"btndownall", "flevalidatefail");
				getPageCache().put(CURRENT_STATUS, UPLOAD);

				break;
			// 打开选择模式的状态
			case SELECT_MODLE:
				// Only the literal "false", ignoring case, hides the mode options panel.
				if ("false".equalsIgnoreCase(enableSelectModelItem)) {
					this.getView().setVisible(Boolean.FALSE, "flexpanelap6");
				} else {
					this.getView().setVisible(Boolean.TRUE, "flexpanelap6");
				}
				this.getView().setVisible(Boolean.TRUE, "flestate", "fleselectmodel", "btnupstep", "btnstart");

				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "flevalidata",
						"flevalidata2", "fleinstore", "flestop", "flefinished", "btndownstep", "btnstop",
						"btnbackground", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
				getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
				break;

			// 数据校验中
			case VALIDATE:
				// 开始显示校验进度条的控件
				String model = (String) this.getModel().getValue("model");
				String canSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
				String canNotSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
				this.getView().setVisible(Boolean.TRUE, "flestate", canSee, "btnstop", "btnbackground");
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
						"fleinstore", canNotSee, "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart",
						"flevalidatefail", "btndownerror", "btndownall", "btnreupload");
				getPageCache().put(CURRENT_STATUS, VALIDATE);
				if (!CONCURRENT.equalsIgnoreCase(model)) {
					startProcesser(VALIDATE);
				}
				break;
			// 数据启动入库
			case INSTORE:
				// 开始显示入库进度条的控件
				this.getView().setVisible(Boolean.TRUE, "flestate", "fleinstore", "btnstop", "btnbackground","lblinstorevalue");
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
						"flevalidata", "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep",
						"btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload");
				getPageCache().put(CURRENT_STATUS, INSTORE);
				break;
			// 导入完成
			case FINISHED:
				// FINISHED stops both bars, so no further ticks arrive, then asks the parent view
				// to refresh and pushes that action to the client.
				stopProcesser(VALIDATE);
				stopProcesser(INSTORE);
				this.getView().setVisible(Boolean.TRUE, "flestate", "flefinished", "btndownerror", "btndownall", "btnreupload",
						"flefinished2");
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
						"flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
						"flevalidatefail", "btnstop", "btnbackground", "flefailed");
				getPageCache().put(CURRENT_STATUS, FINISHED);
				IFormView parentView = this.getView().getParentView();
				// The refresh is skipped when there is no parent view.
				if(!HRObjectUtils.isEmpty(parentView)) {
					parentView.invokeOperation("refresh");
					this.getView().sendFormAction(parentView);
				}
				break;
			// 任务已被中台终止
			case TERMINATOR:
				// TERMINATOR also stops both bars; the result counts are filled in by the caller
				// afterwards.
				stopProcesser(VALIDATE);
				stopProcesser(INSTORE);
				this.getView().setVisible(Boolean.TRUE, "flestate", "flestop", "btnreupload");
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
						"flevalidata", "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep",
						"btnstart", "flevalidatefail", "btnstop", "btnbackground", "btndownerror", "btndownall");
				getPageCache().put(CURRENT_STATUS, TERMINATOR);
				break;
			case VALIDATE_FAILED:
				// 数据校验失败不允许重试
				this.getView().setVisible(Boolean.TRUE, "flestate", "btndownerror", "btndownall", "btnreupload",
						"flevalidatefail");
				this.getView().setVisible(Boolean.FALSE, "flefleupload", "flefinishedupload", "fleselectmodel",
						"flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart",
						"flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished");

				getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
				break;

			// 数据引入完成,--无论是并行还是串行，都没有成功的
			case NO_SUCCESS_BILL:
				// No bill succeeded: the failure panels are shown and the success panels and the
				// full-data download are hidden.
				this.getView().setVisible(Boolean.TRUE, "flefail1", "flefail2", "flefailed");
				this.getView().setVisible(Boolean.FALSE, "flesuccess1", "flesuccess2", "btndownall", "flefinished2");
				break;

			// 数据引入完成,--没有失败的 ， 串行-数据引入,或者--并行-数据引入-单据校验失败
			case NO_FAIL_BILL:
				// No bill failed: the success panels are shown and both report downloads are
				// hidden.
				this.getView().setVisible(Boolean.TRUE, "flesuccess1", "flesuccess2");
				this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "btndownerror", "btndownall");
				break;
			// 没有任何成功，失败的单据
			case NO_SUCCESS_AND_FAIL_BILL:
				// Nothing succeeded or failed because everything was terminated, so both success
				// and failure panels are hidden.
				this.getView().setVisible(Boolean.FALSE, "flefail1", "flefail2", "flesuccess1", "flesuccess2");
				break;

			// 没有成功的,--中台终止+串行-数据校验
			case "validateNoSuccessBill":
				// Serial validation ended with no successful bills, so only the failure count
				// panel of the validation result is shown.
				this.getView().setVisible(Boolean.TRUE, "flefail3");
				this.getView().setVisible(Boolean.FALSE, "flesuccess3", "btndownall");
				break;

			// 有剩余时间
			case "hasTimeRemaining":
				// Applied on each storing tick with a positive remaining time, showing the minutes
				// and seconds panel instead of the plain tip.
				this.getView().setVisible(Boolean.TRUE, "fleremaintime");
				this.getView().setVisible(Boolean.FALSE, "lblremainingtip");
				break;

			// 有剩余时间----校验的剩余时间
			case "hasValidateTimeRemaining":
				// Same as above for the validation countdown, used by dealOnProgressForVali.
				this.getView().setVisible(Boolean.TRUE, "fleremaintime1");
				this.getView().setVisible(Boolean.FALSE, "lblremainingtip1");
				break;
		}

	}

	/**
	 * 数据引入后台运行
	 */
	private void toBackground() {
		// The state is written before closing so that beforeClosed lets the close proceed; the
		// background task is then created with the task id and file name.
		getPageCache().put(CURRENT_STATUS, BACK_RUN);
		closeForm();
		// 创建后台任务
		String taskPKId = getTaskPKId();
		String filename = (String) this.getModel().getValue("filename");
		HRImExptTaskServiceHelper.createBallTask(taskPKId, "import", filename, this.getView());
	}

	/**
	 * 关闭当前form
	 */
	private void closeForm() {

		getView().close();
	}

	private void setStart(boolean start) {
		// Stored as "true" or "false" text because the page cache holds strings.
		this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
	}

	/**
	 * Renders a processing snapshot: the percent label, the stored count once storing has begun,
	 * and the remaining time. For example finishedBillCount "3" and totalBillCount "10" switch the
	 * page to INSTORE and show "(3/10)".
	 */
	private void displayInfo(Map<String, Object> data) {
		Integer progress = (Integer) data.get("progress");
		Label lblprogress = (Label) this.getControl("lblprogress");
		lblprogress.setText(progress + "%");
		String finishedBillCount = (String) data.get("finishedBillCount");
		String totalBillCount = (String) data.get("totalBillCount");

		// 开始数据入库
		if (StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
			String sta = getPageCache().get(CURRENT_STATUS);
			// The INSTORE layout runs only on the first tick that reports stored bills, not on
			// every tick.
			if (!INSTORE.equalsIgnoreCase(sta)) {
				statusControlDisplay(INSTORE);
			}
			Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
			lblinstorevalue.setText("("+finishedBillCount.concat("/").concat(totalBillCount)+")");
		}

		Label lblremainingm = (Label) this.getControl("lblremainingm");
		Label lblremainings = (Label) this.getControl("lblremainings");
		Integer timeRemaining = (Integer) data.get("timeRemaining");
		// 剩余时间
		if (timeRemaining != null && timeRemaining > 0) {
			statusControlDisplay("hasTimeRemaining");
			// Seconds split into minutes and seconds, so 125 gives "2" and "5", and 45 gives "0"
			// and "45", which also hides flexmini.
			String minite = String.valueOf(timeRemaining / 60);
			String second = String.valueOf(timeRemaining % 60);
			lblremainingm.setText(minite);
			lblremainings.setText(second);
			if ("0".equalsIgnoreCase(minite)) {
				this.getView().setVisible(Boolean.FALSE, "flexmini");
			}
		}
		// Keeps the latest total in the page cache on every tick.
		getView().getPageCache().put("totalBillCount", totalBillCount);

	}

	/**
	 * 获取taskid
	 */
	private String getTaskPKId() {
		// Null until startImportTask succeeds, so stop, download and the progress handlers all
		// depend on a submitted task.
		return getPageCache().get("import_taskPKid");
	}

	/**
	 * 当前页面唯一标识
	 */
	private String getCurrentAppCacheKey() {
		// Builds "EXPT_SUSPEND_" plus the entity number plus "_" and the task id when one exists,
		// so form "f1" with task "42" gives "EXPT_SUSPEND_f1_42" and without a task
		// "EXPT_SUSPEND_f1".
		String taskId = StringUtils.isNotBlank(this.getTaskPKId())
				? "_" + getTaskPKId()
				: "";
		return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
	}

	/**
	 * 获取Domain实体名称
	 */
	private String getEntityNumber() {
		// The page cache value takes precedence; the "formId" custom parameter is used only when
		// the cache is empty.
		String formId = this.getPageCache().get("formId");
		if (StringUtils.isEmpty(formId)) {
			formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
		}
		return formId;
	}

	/**
	 * 模版校验任务
	 *
	 * @throws Exception
	 */
	private void checkTemplate() throws Exception {
		getModel().getValue("extparam");
		// The uploaded file's server URL, set by upload() just before this call.
		String serverPath = (String) getModel().getValue(FILE_SERVER_URL);
		// 查看权限检查业务点，重置appId，检查权限（若配置了）
		MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
		FormShowParameter showParameter = this.getView().getFormShowParameter();

		Object actevalObjId = showParameter.getCustomParam("actevalObjid");
		DynamicObject dynamicObject = APP_SERVICE.queryActevalObj(actevalObjId);
		DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("areaentry");
		List<Map<String, Object>> param = new ArrayList<Map<String, Object>>(10);
		// Same area filter as the template download: only normal indicator area rows are sent,
		// here without the numeric accuracy.
		for (int i = 0; i < areaConfEntry.size(); i++) {
			Long confId = areaConfEntry.get(i).getLong("areaconf");
			DynamicObject areaReg = areaConfEntry.get(i).getDynamicObject("areareg");
			long areains = areaConfEntry.get(i).getLong("areains");
			Long areaRegId = areaReg.getLong("id");
			if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
				Map<String, Object> map = new HashMap<String, Object>(16);
				map.put("confid", confId);
				map.put("areains", areains);
				map.put("entityName", "epa_genareaind_assign");
				map.put("pageCustomParams", showParameter.getCustomParams());
				param.add(map);
			}
		}

		// A failed validation becomes an exception carrying the service message, which upload()
		// turns into the error dialog and an INIT reset.
		Result result = IndicatorImportService.templateValidate(serverPath, param);
		if (!result.isSuccess()) {
			throw new Exception(result.getMsg());
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> ret = (Map<String, Object>) result.getData();
		// The three sheet descriptions are kept as strings in the page cache because
		// startImportTask sends them with the task; totalrow, tplpkid and optype go into the
		// model, and optypeText is shown as the import type.
		getPageCache().put("sheetEntityMap", (String) ret.get("sheetEntityMap"));
		getPageCache().put("sheetRowCountMap", (String) ret.get("sheetRowCountMap"));
		getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
		getModel().setValue("totalrow", ret.get("totalrow"));
		getModel().setValue("tplpkid", ret.get("tplpkid"));
		getModel().setValue("optype", ret.get("optype"));
		Label lblimporttype = (Label) getControl("lblimporttype");
		lblimporttype.setText((String) ret.get("optypeText"));
	}


	/**
	 * 开始执行导入
	 */
	private boolean startImportTask() {
		// Gathers everything the import task needs into one parameter map, including the page's
		// custom parameters, fixed form and app ids, file details, the cached sheet data, the area
		// configuration, the mode and the serialized request context. On success it stores the
		// returned task id; on failure it shows the service message and returns false.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// 查看权限检查业务点，重置appId，检查权限（若配置了）
		MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());

		Map<String, Object> params = showParameter.getCustomParams();
		// 写入任务表单id
		params.put("formId", "epa_actevalobj");
		// 写入当前业务应用
		params.put("appId", "epa");
		// 路由应用
		params.put("routeAppId", "epa");
		// 操作类型
		params.put("oprtype", OprType.IMPORT.getValue());
		// 区分 新增 or 重试
		params.put("OprCategory", "new");
		// 引入 form业务实体
		params.put("entityType", "epa_genareaindicator");

		Object fileuploadid = getModel().getValue("fileuploadid");
		params.put("fileuploadid", fileuploadid);

		Object fileSize = getModel().getValue("filesize");
		params.put("fileSize", fileSize);
		// Submission time in epoch milliseconds; the result entry's userStartTime and userEndTime
		// are later parsed as longs to show the elapsed time.
		params.put("userStartTime", new Date().getTime());
		params.put("sheetEntityMap", getPageCache().get("sheetEntityMap"));
		// The page-cache entry "sheetRowCountMap" is sent under the key "sheetCountRow".
		params.put("sheetCountRow", getPageCache().get("sheetRowCountMap"));
		Map<String, Map<String, Object>> areaConfigMap = getAreaConfigMap();
		params.put("areaConfigMap", areaConfigMap);
		params.put("effectSheetNames", getPageCache().get("effectSheetNames"));
		params.put("totalRow", getModel().getValue("totalrow"));
		params.put("fileUrl", getModel().getValue(FILE_SERVER_URL));
		params.put("fileName", getModel().getValue("filename"));
		Object currModel = getModel().getValue("model");
		// Carries the radio value, "serial" or "concurrent".
		params.put("serialModel", currModel);
		params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
		String sourceIp = NetAddressUtils.getLocalIpAddress();
		params.put("sourceIp", sourceIp);
		String extparam = (String) getModel().getValue("extparam");
		params.put("extParam", extparam);
		// 日志中不输出会话上下文
		Map<String, Object> logParams = new HashMap<String, Object>(params);
		logParams.remove("requestContext");
		LOGGER.info("========================params:{}========================", logParams);
		Result result = IndicatorImportService.submitNewTask(params);
		if (result.isSuccess()) {
			// 写入taskid
			getPageCache().put("import_taskPKid", String.valueOf((Object) result.getData()));
			return true;
		}
		this.getView().showMessage(result.getMsg());
		return false;
	}


	/**
	 * 下载全数据、错误数据的文件
	 */
	private void downErrorFile(String type) {
		// Downloads a result report for the current task: the "result" entry tells whether the
		// system stopped the task, and the "urls" entry holds the file ids of the all-data and
		// error-data reports.
		IHRAppCache cache = HRAppCache.get("epa");

		Map<String, Object> result = (Map<String, Object>) cache.get(
				MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT,
						"result"), Map.class);
		Map<String, String> customData = (Map<String, String>) cache
				.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT, "urls"),
						Map.class);

		// The cached flag must be a Boolean; when it is missing it counts as false.
		boolean sysTerminator = (boolean) result.getOrDefault("sysTerminator", false);
		if (sysTerminator) {
			getView().showTipNotification(
					ResManager.loadKDString("系统发生异常已被迫中止，无法生产结果报告，请联系管理员。",
							"ObjIndImportStartPlugin_9",
							"opmc-epa-formplugin", new Object[0]));
			return;
		}

		// btndownall uses "errorFileForAllData", any other key uses "errorFileForErrorData"; a
		// missing "urls" entry or a blank id means the report is not ready and only a tip is
		// shown.
		if ("btndownall".equals(type)) {
			if ((customData == null) || StringUtils.isBlank(customData.get("errorFileForAllData"))) {
				getView().showTipNotification(
						ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！",
								"ObjIndImportStartPlugin_10",
								"opmc-epa-formplugin", new Object[0]));
				return;
			}
			// The stored value is an attachment id and is turned into a full download URL before
			// downloading.
			String url = UrlService.getAttachmentFullUrl(customData.get("errorFileForAllData"));
			getView().download(url);
		} else {
			if ((customData == null)
					|| StringUtils.isBlank(customData.get("errorFileForErrorData"))) {
				getView().showTipNotification(
						ResManager.loadKDString("结果报告数据正在生成中，请稍后重试！", 
								"ObjIndImportStartPlugin_10",
								"opmc-epa-formplugin", new Object[0]));
				return;
			}
			String fileId = customData.get("errorFileForErrorData");
			String url = UrlService.getAttachmentFullUrl(fileId);
			getView().download(url);
		}
	}

	/**
	 * 导入结果详情查看
	 */
	private void displayResultData(Map<String, Object> result) {
		// Fills the result panels from a finished task's result entry: stored count, elapsed time,
		// success, failure and total counts, then the result overlays, the termination counts and
		// any system stop message.
		Label lblinstorevalue = (Label) this.getControl("lblinstorevalue");
		Label lblresultstatics54 = (Label) this.getControl("lblresultstatics54");
		Label lblresultstatics541 = (Label) this.getControl("lblresultstatics541");

		String totalBillCount = (String) result.get("totalBillCount");
		// At completion the stored-count label shows the total on both sides, for example
		// "(10/10)".
		lblinstorevalue.setText("("+totalBillCount.concat("/").concat(totalBillCount)+")");
		// 耗时时间
		String userStartTime = (String) result.get("userStartTime");
		String userEndTime = (String) result.get("userEndTime");
		// Elapsed time is shown only when an end time exists, in both result panels.
		if (StringUtils.isNotBlank(userEndTime)) {
			String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(Long.parseLong(userEndTime),
					Long.parseLong(userStartTime));
			String remainingTime = String.format(
					ResManager.loadKDString("共耗时 %s",
							"ObjIndImportStartPlugin_11",
							"opmc-epa-formplugin", new Object[0]), costTimeStr);
			lblresultstatics54.setText(remainingTime);
			lblresultstatics541.setText(remainingTime);
		}

		// 错误数据下载处理
		String successedBillCount = (String) result.get("successedBillCount");
		successedBillCount = successedBillCount == null ? "0" : successedBillCount;
		// Failures are total minus successes, so 10 total and 7 successes give 3; a missing
		// success count counts as "0".
		int lostCount = Integer.parseInt(totalBillCount) - Integer.parseInt(successedBillCount);
		Label lblsuccesscount1 = (Label) this.getControl("lblsuccesscount1");
		Label lblsuccesscount2 = (Label) this.getControl("lblsuccesscount2");

		Label lblfailcount1 = (Label) this.getControl("lblfailcount1");
		Label lblfailcount2 = (Label) this.getControl("lblfailcount2");

		Label lbtotalcount1 = (Label) this.getControl("lbtotalcount1");
		Label lbtotalcount2 = (Label) this.getControl("lbtotalcount2");

		if (StringUtils.isNotBlank(successedBillCount) && StringUtils.isNotBlank(totalBillCount)) {
			// 成功的记录数
			lblsuccesscount1.setText(successedBillCount);
			lblsuccesscount2.setText(successedBillCount);
			lblfailcount1.setText(String.valueOf(lostCount));
			lblfailcount2.setText(String.valueOf(lostCount));
			lbtotalcount1.setText(totalBillCount);
			lbtotalcount2.setText(totalBillCount);
		}

		// Compares strings; if the total is also "0", both this overlay and NO_FAIL_BILL run, and
		// the second wins for controls they share.
		if (successedBillCount.equals("0")) {// 无成功
			LOGGER.info("noSuccessBill_from_concurrentModel");
			statusControlDisplay(NO_SUCCESS_BILL);
		}
		if (successedBillCount.equals(totalBillCount)) {// 无失败
			LOGGER.info("nofailBill_from_concurrentModel");
			statusControlDisplay(NO_FAIL_BILL);
		}

		String finishedBillCount = (String) result.get("finishedBillCount");
		// When the user terminated the task, TERMINATOR replaces the FINISHED layout that the
		// caller applied before this method.
		boolean userHasTerminator = (boolean) result.getOrDefault("userHasTerminator", false);
		if (userHasTerminator) {
			LOGGER.info("userHasTerminator_from_concurrentModel");
			statusControlDisplay(TERMINATOR);

			Label lblterminatorcount = (Label) this.getControl("lblterminatorcount");
			// Terminated bills are total minus finished, and errors are finished minus succeeded:
			// total 10, finished 6, successes 4 give 4 terminated and 2 errors, written only to
			// lblfailcount1.
			int terminatorcount = Integer.parseInt(totalBillCount)
					- Integer.parseInt(finishedBillCount);
			lblterminatorcount.setText(String.valueOf(terminatorcount));

			int errorCount = Integer.parseInt(finishedBillCount)
					- Integer.parseInt(successedBillCount);
			lblfailcount1.setText(String.valueOf(errorCount));

			// When every bill was terminated nothing succeeded or failed, so both count panels are
			// hidden.
			if (totalBillCount.equals(String.valueOf(terminatorcount))) {// 无成功，无失败
				LOGGER.info("noSuccessAndFailBill_from_concurrentModel");
				statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
			}
		}

		boolean sysTerminator = (boolean) result.getOrDefault("sysTerminator", false);
		// A system stop is reported as an error after the counts are shown.
		if (sysTerminator) {
			getView().showErrorNotification(
					ResManager.loadKDString("系统发生异常已被迫中止，无法生产结果报告，请联系管理员。",
							"ObjIndImportStartPlugin_9",
							"opmc-epa-formplugin", new Object[0]));
		}

	}

	/**
	 * Writes the uploaded file name into all seven filename labels, which are all clickable for
	 * downloading the file.
	 */
	private void displayFilename(String filename) {
		Label lblfilename1 = (Label) this.getControl("lblfilename1");
		Label lblfilename2 = (Label) this.getControl("lblfilename2");
		Label lblfilename3 = (Label) this.getControl("lblfilename3");
		Label lblfilename4 = (Label) this.getControl("lblfilename4");
		Label lblfilename5 = (Label) this.getControl("lblfilename5");
		Label lblfilename6 = (Label) this.getControl("lblfilename6");
		Label lblfilename7 = (Label) this.getControl("lblfilename7");

		lblfilename1.setText(filename);
		lblfilename2.setText(filename);
		lblfilename3.setText(filename);

		lblfilename4.setText(filename);
		lblfilename5.setText(filename);
		lblfilename6.setText(filename);
		lblfilename7.setText(filename);
	}

	@SuppressWarnings("unused")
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
		Label lblimporttype = (Label) this.getControl("lblimporttype");
		lblimporttype.setText(name);
	}

	/**
	 * Handles each storing-bar tick from the task cache. A result entry while INSTORE finishes the
	 * page and shows the results; a result entry while still VALIDATE (concurrent mode) moves to
	 * INSTORE; with no result the processing entry updates the bar and labels. A result entry in
	 * any other step changes nothing.
	 */
	private void dealOnProgress(ProgressEvent evt) {
		IHRAppCache cache = HRAppCache.get("epa");
		Map<String, Object> result = (Map<String, Object>) cache.get(
				MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT,
						"result"), Map.class);
		String status = getPageCache().get(CURRENT_STATUS);
		// After FINISHED the step is no longer INSTORE and both bars are stopped, so the results
		// are shown once.
		if (result != null && INSTORE.equalsIgnoreCase(status)) {
			evt.setProgress(99);
			statusControlDisplay(FINISHED);
			displayResultData(result);
		} else if (result != null && VALIDATE.equalsIgnoreCase(status)) {
			evt.setProgress(99);
			statusControlDisplay(INSTORE);
		} else if (result == null) {
			Map<String, Object> data = (Map<String, Object>) cache
					.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT,
							"processing"), Map.class);
			if (data == null) {
				// No processing entry yet means the task has not reported; the tick is left as it
				// is.
				return;
			}
			Map<String, Integer> virtualProcess = null;
			Integer progress = (Integer) data.get("progress");
			// A cached 100 or more is held at 99, so the bar completes only once a result entry
			// exists.
			if (progress >= 100) {
				progress = 99;
				data.put("progress", progress);
			} else if (progress < 90) {// 禁用停止按钮
				String stat = (String) cache.get(MethodUtil.getTaskCachePath(getTaskPKId(),
						ImportCacheKeyType.IMPORT, "status"), String.class);
				// When the task reports "canotstop", the stop button is hidden and the bar is
				// advanced with a virtual progress value, computed the same way as in the stop
				// button handler.
				if ("canotstop".equals(stat)) {
					this.getView().setVisible(Boolean.FALSE, "btnstop");
					virtualProcess = MethodUtil.getVirtualProcess(progress,
							(Integer) data.get("timeRemaining"),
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
			displayInfo(data);
		}
	}

	@SuppressWarnings("unchecked")
	private void dealOnProgressForVali(ProgressEvent evt) {
		Label lblvalidateprocess1 = (Label) this.getControl("lblvalidateprocess1");
		Label lblvalidateprocess2 = (Label) this.getControl("lblvalidateprocess2");
		IHRAppCache cache = HRAppCache.get("epa");
		Map<String, Object> data = (Map<String, Object>) cache.get(
				MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT,
						"processing"), Map.class);
		if (data == null) {
			return;
		}
		// Counts are cached as strings; missing ones count as "0".
		Integer finishedValidateBillCount = Integer.parseInt((String) (data
				.getOrDefault("finishedValidateBillCount", "0")));
		Integer totalBillCount = Integer
				.parseInt((String) (data.getOrDefault("totalBillCount", "0")));

		Map<String, Object> resultData = (Map<String, Object>) cache.get(
				MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.IMPORT,
						"result"), Map.class);
		if (resultData != null) {
			finishedValidateBillCount = Integer.parseInt((String) (resultData
					.getOrDefault("finishedValidateBillCount", "0")));
			Integer successedValidateBillCount = Integer.parseInt(
					(String) (resultData.getOrDefault("successedValidateBillCount", "0")));
			// Even when a result exists, the total comes from the processing entry rather than the
			// result entry.
			totalBillCount = Integer
					.parseInt((String) (data.getOrDefault("totalBillCount", "0")));
			dealOnProgressForValiResult(evt, totalBillCount, finishedValidateBillCount,
					successedValidateBillCount, resultData);

		} else if (finishedValidateBillCount > 0) {

			// Float division before the cast keeps the fraction, so 3 of 8 gives 37. Values are
			// clamped to 1..99, so 1 of 200 (0.5%) shows 1 and a complete count shows 99.
			int progress = (int) ((finishedValidateBillCount.floatValue()
					/ totalBillCount.intValue()) * 100);
			if (progress >= 100) {
				progress = 99;
			} else if (progress == 0) {
				progress = 1;
			}
			evt.setProgress(progress);
			// Shows the validated count as "(3/8)" next to the percent.
			lblvalidateprocess1.setText("("+finishedValidateBillCount+"/"+totalBillCount+")");
			lblvalidateprocess2.setText(progress + "%");

			Label lblremainingm1 = (Label) this.getControl("lblremainingm1");
			Label lblremainings1 = (Label) this.getControl("lblremainings1");
			Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
			if (validateTimeRemaining != null && validateTimeRemaining > 0) {
				statusControlDisplay("hasValidateTimeRemaining");
				// 70 remaining seconds give "1" minute and "10" seconds; under a minute flexmini1
				// is hidden.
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

	/**
	 * Ends validation in serial mode: when every bill passed, storing continues. Otherwise storing
	 * is stopped and the page shows either the termination counts or the validation failure
	 * counts.
	 */
	private void dealOnProgressForValiResult(ProgressEvent evt, Integer totalBillCount,
											 Integer finishedValidateBillCount, Integer successedValidateBillCount,
											 Map<String, Object> resultData) {
		evt.setProgress(99);
		// The validation bar is stopped before any branch, so no further validation ticks arrive.
		stopProcesser(VALIDATE);

		// Integer.equals compares values, so this holds for counts above the small cached Integer
		// range too.
		if (successedValidateBillCount.equals(totalBillCount)) {
			// 串行校验成功，进行数据入库
			if (VALIDATE.equalsIgnoreCase(getPageCache().get(CURRENT_STATUS))) {
				// The switch to INSTORE happens only from VALIDATE; the storing bar started at
				// submission keeps polling.
				statusControlDisplay(INSTORE);
			}
		} else {
			// 停止数据入库进度条展示
			stopProcesser(INSTORE);

			boolean userHasTerminator = resultData != null
					&& (boolean) resultData.getOrDefault("userHasTerminator", false);
			// 串行模式校验过程中，中台被终止
			if (userHasTerminator) {

				LOGGER.info("userHasTerminator_from_serialModel");
				statusControlDisplay(TERMINATOR);

				// 终止后的总条数
				Label lbtotalcount1 = (Label) this.getControl("lbtotalcount1");
				lbtotalcount1.setText(String.valueOf(totalBillCount));

				Label lblterminatorcount = (Label) this.getControl("lblterminatorcount");
				// With total 10, finished 6 and successes 4, this gives 4 terminated and 2 errors.
				int terminatorcount = totalBillCount - finishedValidateBillCount;
				lblterminatorcount.setText(String.valueOf(terminatorcount));

				// 失败数
				int errorCount = finishedValidateBillCount - successedValidateBillCount;
				// 成功数
				Label lblsuccesscount1 = (Label) this.getControl("lblsuccesscount1");
				lblsuccesscount1.setText(String.valueOf(successedValidateBillCount));

				Label lblfailcount1 = (Label) this.getControl("lblfailcount1");
				lblfailcount1.setText(String.valueOf(errorCount));

				// 多种状态：1、无成功，无失败 2、无成功，有失败 3、有成功，无失败
				if (totalBillCount.equals(terminatorcount)) {
					statusControlDisplay(NO_SUCCESS_AND_FAIL_BILL);
				} else if (successedValidateBillCount.equals(0)) {
					LOGGER.info("noSuccessAndFailBill_from_serialModel");
					statusControlDisplay(NO_SUCCESS_BILL);
				} else if (errorCount == 0) {
					LOGGER.info("nofailBill_from_serialModel");
					statusControlDisplay(NO_FAIL_BILL);
				}

			} else {

				// 展示校验失败的状态
				statusControlDisplay(VALIDATE_FAILED);

				Label lblfailcount3 = (Label) this.getControl("lblfailcount3");
				// Failures here are total minus successes, so 10 total and 7 successes show 3.
				lblfailcount3.setText(
						String.valueOf(totalBillCount.intValue() - successedValidateBillCount));

				Label lbtotalcount3 = (Label) this.getControl("lbtotalcount3");
				lbtotalcount3.setText(String.valueOf(totalBillCount));

				if (successedValidateBillCount > 0) {
					Label lblsuccesscount3 = (Label) this.getControl("lblsuccesscount3");
					lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
				} else {
					// With no successes, the success count label is left untouched and the
					// no-success overlay is applied instead.
					statusControlDisplay("validateNoSuccessBill");
				}

				if (resultData != null) {
					Label lblresultstatics5411 = (Label) this.getControl("lblresultstatics5411");
					// Both times must be numeric strings; a parse failure propagates to
					// onProgress, which logs it and shows the generic error.
					String costTimeStr = TaskInfoHelper.costTimeIgnoreMs(
							Long.parseLong((String) resultData.get("userEndTime")),
							Long.parseLong((String) resultData.get("userStartTime")));
					String remainingTime = String.format(
							ResManager.loadKDString("共耗时 %s",
									"ObjIndImportStartPlugin_11",
									"opmc-epa-formplugin", new Object[0]), costTimeStr);
					lblresultstatics5411.setText(remainingTime);
				}

			}
		}
	}

	/**
	 * 控制进度条的启动
	 */
	private void startProcesser(String type) {
		// Resets the chosen bar to 0 before starting it; a type other than INSTORE or VALIDATE
		// does nothing.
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
	 * 控制进度条的停止
	 */
	private void stopProcesser(String type) {
		// Stops polling only; the bar keeps its last percent, and an unknown type does nothing.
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
	 * Deletes the local copy recorded in "filelocalpath"; a FileSystemException is logged at info
	 * level, anything else at error level, and neither is rethrown to the upload flow.
	 */
	private void deleteLocalFile() {
		try {
			ImportFileUtil.deleteLocalTempFile((String) getModel().getValue("filelocalpath"));
		} catch (FileSystemException e) {
			LOGGER.info("file can't delete.");
		} catch (Throwable e) {
			LOGGER.error(e);
		}
	}
}

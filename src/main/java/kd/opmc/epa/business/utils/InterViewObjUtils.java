/*
 * Checks the current user's function permissions on the interview activity form (epa_interactconf)
 * and delegates pre-creation of flow instances for interview objects. Each public check passes one
 * permission item and its localized name to check. When the user lacks the item, check shows an
 * error naming the form caption and the permission, then returns false.
 */
package kd.opmc.epa.business.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

/**
 * 面谈活动（epa_interactconf）的功能权限校验（无权限时提示用户并返回false），面谈对象流程实例的预建
 */
public final class InterViewObjUtils {

    private static final String APP_ID = "24E05ECYZ6K0";

    private static final String INTER_ACT = "epa_interactconf";

    /** 新增 */
    private static final String PERM_ADD = "47156aff000000ac";

    /** 删除 */
    private static final String PERM_DELETE = "4715e1f1000000ac";

    /** 启动 */
    private static final String PERM_START = "1//K7E3YE3D6";

    /** 结束（以操作标识作权限项） */
    private static final String PERM_END = "endactivity";

    /** 执行过程管理 */
    private static final String PERM_PROCESS = "37LTQSOQE94P";

    private InterViewObjUtils() {
    }

    /**
     * The five public checks differ only in the permission item tested and the localized name
     * placed into the error message.
     */
    public static boolean checkInterViewAddPermission(IFormView view) {
        return check(view, PERM_ADD, ResManager.loadKDString("新增", "InterViewObjUtils_1", "opmc-epa-business"));
    }

    public static boolean checkInterViewDelPermission(IFormView view) {
        return check(view, PERM_DELETE, ResManager.loadKDString("删除", "InterViewObjUtils_2", "opmc-epa-business"));
    }

    public static boolean checkInterViewStartPermission(IFormView view) {
        return check(view, PERM_START, ResManager.loadKDString("启动", "InterViewObjUtils_3", "opmc-epa-business"));
    }

    public static boolean checkInterViewEndPermission(IFormView view) {
        return check(view, PERM_END, ResManager.loadKDString("结束", "InterViewObjUtils_4", "opmc-epa-business"));
    }

    public static boolean checkInterViewProcessPermission(IFormView view) {
        return check(view, PERM_PROCESS, ResManager.loadKDString("执行过程管理", "InterViewObjUtils_5", "opmc-epa-business"));
    }

    /**
     * 为面谈对象按面谈流程预建流程实例，返回 面谈对象id -> 实例id（流程没有节点时没有该对象）
     */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] interObjs, Long flowVid) {
        // Pure delegation: the map returned is whatever the interview object domain service
        // produces.
        return InterviewObjDomainService.getInstance().preCreateProcessInstance(interObjs, flowVid);
    }

    private static boolean check(IFormView view, String permItem, String permName) {
        // Permission is looked up for the user of the current request context, against application
        // APP_ID and entity INTER_ACT.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_ID, INTER_ACT, permItem)) {
            return true;
        }
        // The form caption is read from form metadata in the current locale, so the message names
        // the form as users see it.
        String caption = FormMetadataCache.getFormConfig(INTER_ACT).getCaption().getLocaleValue();
        view.showErrorNotification(ResManager.loadKDString("无“{0}”的“{1}”权限，请联系管理员。", "InterViewObjUtils_0",
                "opmc-epa-business", caption, permName));
        return false;
    }
}

package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.base.BaseShowParameter;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.InterviewedObjListService;

/**
 * 扩展点：已完成面谈列表中打开面谈对象时显示的页面
 */
public interface IInterviewedObjListService {

    /**
     * 默认实现
     */
    static IInterviewedObjListService getInstance() {
        return new InterviewedObjListService();
    }

    /**
     * 打开面谈对象的页面参数
     *
     * @param formId     页面表单
     * @param interObjId 面谈对象
     * @param pageId     页面id
     */
    BaseShowParameter getInterObjInfoPage(String formId, Long interObjId, String pageId);
}

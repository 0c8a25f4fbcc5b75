/*
 * Decides whether an interaction activity needs a dialog by asking an extension point.
 * isNeedDialogFromOut wraps the built-in IntActiNeedDialogServiceImpl in an HR plugin proxy
 * registered under the isNeedDialog extension name, and calls isNeedDialog through that proxy.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.formplugin.web.intactivity.extpoint.IntActiNeedDialogService;
import kd.opmc.epa.formplugin.web.intactivity.extpoint.impl.IntActiNeedDialogServiceImpl;

public class IntActivityUtils {
    /**
     * @description 获取实现本接口的实现类，判断返回值
     * false / true  是否需要弹窗
     */
    public static Boolean isNeedDialogFromOut(){
        IntActiNeedDialogService intActiNeedDialogService=new IntActiNeedDialogServiceImpl();
        HRPluginProxy<IntActiNeedDialogService> proxy = HRPlugInProxyFactory.<IntActiNeedDialogService>create(intActiNeedDialogService, IntActiNeedDialogService.class, "kd.opmc.epa.formplugin.web.intactivity.extpoint.IntActiNeedDialogService#isNeedDialog", (PluginFilter) null);
        List<Boolean> results = proxy.callReplaceIfPresent(service -> service.isNeedDialog());
        // An empty or null result list means a dialog is needed (TRUE). Otherwise the first result
        // alone decides, and any later results are ignored.
        return CollectionUtils.isEmpty(results)?Boolean.TRUE : results.get(0);
    }
}

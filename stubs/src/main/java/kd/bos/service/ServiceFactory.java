// Stand-in for the host platform's service factory: the log service records a written log as a line of its business object.
package kd.bos.service;

import kd.bos.log.api.ILogService;
import kd.bos.mvc.ActionLog;

public class ServiceFactory {
    private static final ILogService LOG_SERVICE = info -> ActionLog.add(info.getBizObjID(),
            "log " + info.getOpName() + ": " + info.getOpDescription());

    /** The platform service of that type (the log service). */
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(LOG_SERVICE);
        }
        throw new IllegalArgumentException("service not in the stand-in: " + type.getName());
    }
}

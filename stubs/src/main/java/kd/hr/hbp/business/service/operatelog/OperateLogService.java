// Stand-in for the HR base app's operation log: a written log is recorded as a line of its entity.
package kd.hr.hbp.business.service.operatelog;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.mvc.ActionLog;

public class OperateLogService {
    /** Records "<entity>: operate log <opKey> <opName>: <description>" (args put in for {0}, {1}..). */
    public static void commonWriteLog(String appId, String entityNumber, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge desc, String... args) {
        String text = desc.loadKDString();
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        ActionLog.add(entityNumber, "operate log " + opKey + " " + opName.loadKDString() + ": " + text);
    }
}

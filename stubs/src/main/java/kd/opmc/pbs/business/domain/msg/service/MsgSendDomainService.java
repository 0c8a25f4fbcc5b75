// Stand-in for the performance base services' message service: a sent message is recorded as a line of the data's entity.
package kd.opmc.pbs.business.domain.msg.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.ActionLog;

public class MsgSendDomainService {
    private static final MsgSendDomainService INSTANCE = new MsgSendDomainService();

    public static MsgSendDomainService getInstance() {
        return INSTANCE;
    }

    /** Records "<entity>: message <templateId> to <userIds> <urlParams> <tag>" for the data (its id). */
    public void sendMessageWithUrl(Long templateId, List<Long> userIds, DynamicObject data, Map<String, String> urlParams,
            String tag) {
        ActionLog.add(data.getDataEntityType().getName(), "message " + templateId + " to " + userIds + " " + urlParams + " "
                + tag + " for " + data.getPkValue());
    }
}

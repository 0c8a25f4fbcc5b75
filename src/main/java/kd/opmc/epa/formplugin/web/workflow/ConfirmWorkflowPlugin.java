/*
 * Picks the handlers of a workflow node for an evaluation-object record. The business key is taken
 * as the record id, and the record's "person" is mapped to platform user ids through the HR person
 * service. The user list is returned only if at least one of those users is enabled. A blank key,
 * a missing record, a failed or empty lookup, or all users being disabled each yield an empty
 * list.
 */
package kd.opmc.epa.formplugin.web.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ConfirmWorkflowPlugin implements IWorkflowPlugin {

	private static final Log LOGGER = LogFactory.getLog(ConfirmWorkflowPlugin.class);

	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService
			.getInstance();

	@Override
	public List<Long> calcUserIds(AgentExecution execution) {
		String businessKey = execution.getBusinessKey();
		LOGGER.info("get businessKey:", businessKey);
		if (StringUtils.isEmpty(businessKey)) {
			return new ArrayList<>();
		}

		// Long.parseLong throws NumberFormatException for a non-numeric key, because only null or
		// empty keys are filtered out above.
		DynamicObject evaluationObject = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOne(
				"person", Long.parseLong(businessKey));
		if (Objects.isNull(evaluationObject)) {
			LOGGER.error("get businessKey is error,query nothing: {0}", businessKey);
			return new ArrayList<>();
		}

		// 查询用户的bos用户id
		// 执行节点人员获取 个人
		long personId = evaluationObject.getLong("person.id");
		List<Long> bosUserIdList = getBosUserIdsByPersonIds(
				Collections.singletonList(personId));
		if (ObjectUtils.isEmpty(bosUserIdList)) {
			LOGGER.error("get sysUser is exception,param is", personId);
			return new ArrayList<>();
		}

		// 最终用户列表
		Map<Long, Boolean> userIsEnableMap = ListUtils.batchQueryUserIsEnable(bosUserIdList);
		// The flag turns true as soon as any one user is enabled, and the whole list is then
		// returned, disabled users included. For example, {10: true, 11: false} returns [10, 11],
		// while {10: false} returns an empty list.
		boolean flag = false;
		for (Map.Entry<Long, Boolean> userIsEnableEntry : userIsEnableMap.entrySet()) {
			Boolean userIsEnable = userIsEnableEntry.getValue();
			if (Boolean.TRUE.equals(userIsEnable)) {
				flag = true;
			}
		}
		if (!flag) {
			return new ArrayList<>();
		}
		return bosUserIdList;
	}

	/**
	 * Sends {"person": personIds} to the HR person service and collects the "user" value from each
	 * entry of the returned "data" map. The result follows that map's iteration order.
	 */
	private List<Long> getBosUserIdsByPersonIds(List<Long> personIds) {
		Map<String, List<Long>> idMaps = new HashMap<>(1);
		idMaps.put("person", personIds);
		Map<String, Object> userIdMaps = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
				"getUserIdByPersonInfo", new Object[] { idMaps });
		// Only an explicit false in "success" stops here. A missing "success" key falls through to
		// the data check.
		if (Boolean.FALSE.equals(userIdMaps.get("success"))) {
			return new ArrayList<>();
		}
		Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userIdMaps.get("data");
		if (data == null) {
			return new ArrayList<>();
		}
		// An entry without a "user" value adds a null element to the list.
		return data.entrySet().stream().map(entry -> (Long) entry.getValue().get("user")).collect(Collectors.toList());
	}
}

/*
 * On each row click, it loads the activity evaluation objects behind the selected rows. Each
 * selected row's display name is set to the person's name. The same names are then written onto
 * the list control's rows after they are re-sorted by the selected keys, so both row collections
 * show names.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;

public class AddInterviewObjF7ListPlugin extends HRDataBaseList {

	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService
			.getInstance();

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		final ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
		if (listSelectedRows.size() == 0) {
			return;
		}
		// The cast assumes the primary keys are Long, and any other key type throws
		// ClassCastException.
		final List<Long> selectIds = listSelectedRows.stream().map(data -> (Long) data.getPrimaryKeyValue())
				.collect(Collectors.toList());
		// String forms of the same keys are kept in click order for the sort call below.
		final List<String> sortIds = listSelectedRows.stream().map(data -> data.getPrimaryKeyValue() + "")
				.collect(Collectors.toList());

		final DynamicObject[] datas = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(selectIds.toArray());

		// A selected key with no loaded object has no map entry, so its row name becomes null.
		final Map<Long, String> map = Arrays.stream(datas)
				.collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("person.name")));
		for (final ListSelectedRow row : listSelectedRows) {
			row.setName(map.get(row.getPrimaryKeyValue()));
		}
		final BillList list = getControl("billlistap");
		final ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
		for (final ListSelectedRow row : all) {
			row.setName(map.get(row.getPrimaryKeyValue()));
		}
	}
}

/*
 * Pins the person photo, file name and file number columns while the list builds its columns.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class AddInterviewObjList extends HRDataBaseList {

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<String> fixedColumnList = Arrays.asList("person.headsculpture", "perffile.name", "perffile.billno");
		fixedColumnList.forEach(column -> {
			// A column missing from this list returns null and is skipped, so no exception occurs.
			if (args.getListColumn(column) != null) {
				args.getListColumn(column).setFixed(true);
			}
		});
	}
}

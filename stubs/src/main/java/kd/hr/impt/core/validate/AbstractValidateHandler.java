// Stand-in for the HR import/export app's base of an import validator: checks the rows and logs what is wrong per row.
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {
    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> list, ImportLog importLog);
}

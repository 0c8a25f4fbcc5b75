// Stand-in for the HR import/export app's event before the import's validators are set up.
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final String extParams;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new LinkedHashMap<>();

    /** Stand-in constructor: the parameters set after the start page loaded. */
    public BeforeInitValidatorEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setValidator(ValidatorEnum kind, AbstractValidateHandler validator) {
        validators.put(kind, validator);
    }

    /** Stand-in member: the validators set. */
    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}

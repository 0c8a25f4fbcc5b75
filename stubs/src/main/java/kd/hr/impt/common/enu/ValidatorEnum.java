// Stand-in for the HR import/export app's kinds of import validators.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    CUSTOM_VALIDATOR
}

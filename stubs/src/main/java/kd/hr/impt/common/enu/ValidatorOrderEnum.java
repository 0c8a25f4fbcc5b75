// Stand-in for the HR import/export app's place of a custom validator: before or after the app's own checks.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}

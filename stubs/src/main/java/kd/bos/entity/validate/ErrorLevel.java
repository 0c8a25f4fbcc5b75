// Stand-in for the host platform's error levels of a validation.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning
}

// Stand-in for the host platform's direction of a floating form.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight
}

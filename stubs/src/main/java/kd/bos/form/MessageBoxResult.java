// Stand-in for the host platform's answer to a message box (a run's confirm step names one).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK;

    public int getValue() {
        return ordinal();
    }
}

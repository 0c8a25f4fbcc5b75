// Stand-in for the host platform's embedded page control: its address is recorded.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        log("setSrc", src);
    }
}

// Stand-in for the host platform's image control: its address is recorded.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        log("setUrl", url);
    }
}

// Stand-in for the host platform's label (a button that shows a text): the text it shows is recorded.
package kd.bos.form.control;

import kd.bos.entity.Tips;

public class Label extends Button {
    private String text;

    public void setText(String text) {
        this.text = text;
        log("setText", text);
    }

    public void addTips(Tips tips) {
        log("addTips", tips);
    }

    public String getText() {
        return text;
    }
}

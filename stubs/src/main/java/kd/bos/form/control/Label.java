// Stand-in for the host platform's label (a button that shows a text): the text it shows is recorded.
package kd.bos.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;

public class Label extends Button {
    private String text;
    private Tips tips;

    public void setText(String text) {
        this.text = text;
        log("setText", text);
    }

    public void addTips(Tips tips) {
        this.tips = tips;
        log("addTips", tips);
    }

    /** Stand-in member: the user hovers over the label: a bill tip shows its bill form as a child page. */
    public void hover() {
        if (tips != null && "bill".equals(tips.getType()) && tips.getBillno() != null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(tips.getBillno());
            view.showForm(p);
        }
    }

    public String getText() {
        return text;
    }
}

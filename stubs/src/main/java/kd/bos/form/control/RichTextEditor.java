// Stand-in for the host platform's rich text editor: its text is recorded.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        log("setText", text);
    }

    public String getText() {
        return text;
    }

    /** Stand-in member: the user types the text (not recorded: the user did it). */
    public void enter(String text) {
        this.text = text;
    }
}

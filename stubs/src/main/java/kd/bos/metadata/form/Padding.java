// Stand-in for the host platform's padding of a control's style.
package kd.bos.metadata.form;

public class Padding {
    private String left;
    private String right;
    private String top;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setTop(String top) {
        this.top = top;
    }
}

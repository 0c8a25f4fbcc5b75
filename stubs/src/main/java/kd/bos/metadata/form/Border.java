// Stand-in for the host platform's border of a control's style.
package kd.bos.metadata.form;

public class Border {
    private String left;
    private String right;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }
}

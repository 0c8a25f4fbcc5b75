// Stand-in for the host platform's padding of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Four side values; toString lists only those set, in left, right, top, bottom order.
 */
public class Padding {
    private String left;
    private String right;
    private String top;
    private String bottom;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    /** The parts that were set. */
    @Override
    public String toString() {
        Map<String, Object> set = new LinkedHashMap<>();
        if (left != null) {
            set.put("left", left);
        }
        if (right != null) {
            set.put("right", right);
        }
        if (top != null) {
            set.put("top", top);
        }
        if (bottom != null) {
            set.put("bottom", bottom);
        }
        return set.toString();
    }
}

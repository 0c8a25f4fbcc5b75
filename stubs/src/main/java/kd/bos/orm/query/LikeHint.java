// Stand-in for the host platform's "like" filter hint: whether % is added on the left and on the right of the value.
package kd.bos.orm.query;

public class LikeHint implements QFilterHint {
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    /** Stand-in constructor. */
    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }
}

/*
 * Immutable snapshot of four evaluation-object counts, set once in the constructor and read
 * through getters.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 考核活动评估对象的状态统计：全部、已加入、进行中、已完成
 */
public class ActObjStatBo {

    private final int all;

    private final int joined;

    private final int haveInHand;

    private final int completed;

    /**
     * The counts are stored as given, with no check that the three status counts add up to the
     * total. All four are ints, so argument order matters.
     */
    public ActObjStatBo(int all, int joined, int haveInHand, int completed) {
        this.all = all;
        this.joined = joined;
        this.haveInHand = haveInHand;
        this.completed = completed;
    }

    public int getAll() {
        return all;
    }

    public int getJoined() {
        return joined;
    }

    public int getHaveInHand() {
        return haveInHand;
    }

    public int getCompleted() {
        return completed;
    }
}

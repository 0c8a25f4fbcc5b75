// Stand-in for the HR base app's history-model data version status.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    TEMP("-1"),
    TO_BE_EFFECT("0"),
    EFFECTING("1");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

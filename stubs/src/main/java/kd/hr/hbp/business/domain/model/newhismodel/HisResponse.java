// Stand-in for the HR base app's history-model response: a code and, on failure, its message.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;
    private final String errorMessage;

    public HisResponse(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

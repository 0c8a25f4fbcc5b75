// Stand-in for the host platform's validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** The messages of all errors, one per line ("" when there is none). */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        validateErrors.forEach(r -> r.getAllErrorInfo().forEach(e -> sb.append(sb.length() == 0 ? "" : "\n").append(e.getMessage())));
        return sb.toString();
    }
}

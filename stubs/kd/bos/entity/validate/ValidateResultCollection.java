package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's validation results of one operation, not its real code.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}

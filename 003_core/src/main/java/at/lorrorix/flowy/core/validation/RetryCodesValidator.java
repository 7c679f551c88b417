/*
 * Accepts a list of retry status codes when it is null, empty, or when every code lies from 400 to
 * 599, which are the HTTP client and server error ranges.
 */
package at.lorrorix.flowy.core.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.List;

public class RetryCodesValidator implements ConstraintValidator<RetryCodesConstraint, List<Integer>> {

    @Override
    public boolean isValid(List<Integer> codes, ConstraintValidatorContext context) {
        if (codes == null || codes.isEmpty()) {
            return true;
        }
        return codes.stream().allMatch(code -> code >= 400 && code < 600);
    }

}

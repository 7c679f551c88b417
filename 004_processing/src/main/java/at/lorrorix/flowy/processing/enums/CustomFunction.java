/*
 * Custom function names, where each constant holds the lowercase string it is written as.
 */
package at.lorrorix.flowy.processing.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum CustomFunction {
    F_IS_VAR_DEFINED("f_is_var_defined"),
    F_IS_VAR_DEFINED_AND_NOT_NULL("f_is_var_defined_and_not_null"),
    F_CHECK_DEFINED_AND_NOT_NULL_DEFAULT("f_check_defined_and_not_null_default"),
    F_ARRAY_SQUARE("f_array"),
    F_ARRAY_ROUND("f_list"),
    F_ARRAY_IN("f_list_in"),
    F_QUERY("f_query");

    private final String name;

    /**
     * This returns the written name, so for example F_ARRAY_ROUND prints as f_list.
     */
    @Override
    public String toString() {
        return name;
    }
}

/*
 * Pairs a spreadsheet action with a source cache path and a header flag, plus the inherited
 * target-object settings.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.XlsAction;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * With includeHeaders, the first row holds the column names.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class XlsStepProperties extends TargetObjectProperties {

    @NotNull
    private XlsAction action;

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source is not valid path")
    private String source;

    /**
     * Primitive, so an omitted flag defaults to false.
     */
    private boolean includeHeaders;

}

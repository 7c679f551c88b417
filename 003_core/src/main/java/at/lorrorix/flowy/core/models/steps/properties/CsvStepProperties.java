package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.CsvDelimiter;
import at.lorrorix.flowy.core.enums.CsvQualifier;
import at.lorrorix.flowy.core.enums.steps.CsvAction;
import at.lorrorix.flowy.core.validation.CsvDelimiterConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A CUSTOM delimiter needs customDelimiter as well, which the class-level constraint checks.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@CsvDelimiterConstraint
public final class CsvStepProperties extends TargetObjectProperties {

    @NotNull
    private CsvAction action;

    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source is not valid path")
    private String source;

    @NotNull
    private CsvDelimiter delimiter = CsvDelimiter.COMMA;

    private Character customDelimiter;

    @NotNull
    private CsvQualifier qualifier = CsvQualifier.DOUBLE_QUOTES;

    private boolean includeHeaders;

    /**
     * Column name to record path, used for JSON_TO_CSV. A linked map keeps the column order of the
     * input.
     */
    @Schema(description = "Column name: record path (JSON_TO_CSV).")
    private Map<String, String> filters = new LinkedHashMap<>();

}

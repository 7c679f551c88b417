package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A query part that the QUERY_BUILDER step adds when its script condition is true.
 */
@Getter
@Setter
@EqualsAndHashCode
public final class QueryCondition implements Serializable {

    @NotBlank
    private String condition;

    @NotNull
    @Schema(description = "Supported: cache paths, raw value.")
    private String query;

}

/*
 * Extends the query parameters with projection, skip, limit and sort for a MongoDB find.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Skip, limit and sort are optional; null leaves them out of the find.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class FindParameters extends QueryParameters {

    @Schema(description = "Supported: cache path, raw value.")
    private String projection;

    /**
     * Kept as text so it can hold a cache path; nothing here checks that it is a number.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String skip;

    @Schema(description = "Supported: cache path, raw value.")
    private String limit;

    @Valid
    private MongodbSort sort;

}

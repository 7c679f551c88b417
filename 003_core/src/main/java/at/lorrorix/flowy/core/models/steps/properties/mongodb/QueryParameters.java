/*
 * Parameters for the DELETE and COUNT actions, and the base class of UpdateParameters; it holds
 * one query string.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class QueryParameters extends MongodbParameters {
    @Schema(description = "Supported: cache path, raw value.")
    private String query = "{}";
}

/*
 * Parameters for the INSERT action. It holds only a document string, with no query field and no
 * default.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class QueryUpdateParameters extends MongodbParameters {
    @Schema(description = "Supported: cache path, raw value.")
    private String queryUpdate;
}

/*
 * Parameters for the UPDATE action. It inherits the query and its "{}" default, and Lombok
 * equality also compares that inherited query.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class UpdateParameters extends QueryParameters {
    @Schema(description = "Supported: cache path, raw value.")
    private String queryUpdate;
}

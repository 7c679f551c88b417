/*
 * One sort key: the field name and the direction, each a cache path or raw value.
 */
package at.lorrorix.flowy.core.models.steps.properties.mongodb;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class MongodbSort implements Serializable {

    /**
     * Unconstrained, so a null field passes validation.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String field;

    /**
     * ASC or DESC.
     */
    @Schema(description = "Supported: cache path, raw value.")
    private String direction;

}

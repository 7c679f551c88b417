/*
 * Names a persistence object under a credential; springdoc documents its fields as separate
 * request parameters.
 */
package at.lorrorix.flowy.admin.features.entity.requests;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class PersistenceNameRequest {

    /**
     * A missing value leaves the primitive at 0, which Positive rejects.
     */
    @Positive
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, type = "integer($int64)")
    private long credentialId;

    @NotBlank
    private String persistenceName;

}

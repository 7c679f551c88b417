/*
 * Query-parameter object carrying an HTTP method and a URL, both required by bean validation,
 * which springdoc documents as separate request parameters.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.requests;

import at.lorrorix.flowy.core.enums.RequestMethodType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public final class TriggerRestCheckRequest {

    @NotNull
    private RequestMethodType method;

    @NotBlank
    private String url;
}

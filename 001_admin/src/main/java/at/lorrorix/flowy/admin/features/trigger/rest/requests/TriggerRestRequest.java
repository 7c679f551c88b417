/*
 * Request body for a REST trigger. It adds the URL, HTTP method, size limit, validation rules and
 * two flags to the inherited trigger fields.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.requests;

import at.lorrorix.flowy.admin.features.trigger.TriggerRequest;
import at.lorrorix.flowy.admin.features.validation_rule.requests.TriggerValidationRuleRequest;
import at.lorrorix.flowy.core.components.TriggerUrl;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TriggerRestRequest extends TriggerRequest {

    @TriggerUrl
    @NotBlank
    private String url;

    @NotNull
    private RequestMethodType method;

    @Schema(description = "In bytes")
    @Positive
    @NotNull
    private Integer maxRequestSize;

    private List<TriggerValidationRuleRequest> validationRules;

    private Boolean basicAccessAuthentication = false;

    @NotNull
    private Boolean isLogFaultyRequest = false;
}

/*
 * Request payload for a cron trigger, adding a condition to the shared trigger fields.
 */
package at.lorrorix.flowy.admin.features.trigger.cron.requests;

import at.lorrorix.flowy.admin.features.trigger.TriggerRequest;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TriggerCronRequest extends TriggerRequest {

    /**
     * Validation rejects null, empty and whitespace-only conditions.
     */
    @NotBlank
    private String triggerCondition;

}

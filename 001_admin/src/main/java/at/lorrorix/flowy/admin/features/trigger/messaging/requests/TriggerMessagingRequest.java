/*
 * Input for a messaging trigger: on top of the common trigger request fields, bean validation
 * requires a service type and the id of the credential to use.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging.requests;

import at.lorrorix.flowy.admin.features.trigger.TriggerRequest;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class TriggerMessagingRequest extends TriggerRequest {

    @NotNull
    private MessagingServiceType service;

    @NotNull
    private Long credentialId;
}

/*
 * Search filter for messaging triggers that adds an optional service type to the inherited
 * criteria, with springdoc documenting its fields as separate query parameters.
 */
package at.lorrorix.flowy.admin.features.trigger.messaging.requests;

import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerSearchRequest;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class TriggerMessagingSearchRequest extends TriggerSearchRequest {

    private MessagingServiceType service;
}

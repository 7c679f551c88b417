/*
 * Query-parameter search filter for REST triggers that adds url, method and isSystem to the
 * inherited search fields, none of them constrained.
 */
package at.lorrorix.flowy.admin.features.trigger.rest.requests;

import at.lorrorix.flowy.admin.features.trigger.cron.requests.TriggerSearchRequest;
import at.lorrorix.flowy.core.enums.RequestMethodType;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class TriggerRestSearchRequest extends TriggerSearchRequest {

    private String url;

    private RequestMethodType method;

    private Boolean isSystem;
}

/*
 * Trigger search filters: the parent's name and status filters plus an optional process id,
 * exposed as separate query parameters.
 */
package at.lorrorix.flowy.admin.features.trigger.cron.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameAndStatusRequest;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class TriggerSearchRequest extends SearchByNameAndStatusRequest {

    /**
     * Boxed so an absent parameter stays null.
     */
    private Long processId;

}

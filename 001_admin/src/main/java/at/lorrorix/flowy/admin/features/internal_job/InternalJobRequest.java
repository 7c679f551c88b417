/*
 * Query parameters for listing internal jobs, adding instance and type filters to the inherited
 * ordering options.
 */
package at.lorrorix.flowy.admin.features.internal_job;

import at.lorrorix.flowy.admin.requests.OrderRequest;
import at.lorrorix.flowy.core.enums.InternalJobType;

import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@ParameterObject
@Getter
@Setter
class InternalJobRequest extends OrderRequest {

    /**
     * Null skips the filter; a given value needs at least two characters.
     */
    @Size(min = 2)
    private String instanceId;
    private InternalJobType type;
}

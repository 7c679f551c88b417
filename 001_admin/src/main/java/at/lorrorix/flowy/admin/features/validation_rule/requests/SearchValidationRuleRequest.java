/*
 * Name search extended with a system flag; Springdoc documents its fields as separate request
 * parameters.
 */
package at.lorrorix.flowy.admin.features.validation_rule.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameRequest;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

/**
 * Request model for validation rule related requests.
 */
@Setter
@Getter
@ParameterObject
public class SearchValidationRuleRequest extends SearchByNameRequest {

    private Boolean isSystem;

}

/*
 * Name search extended by an optional system filter; @ParameterObject makes springdoc document its
 * fields as separate query parameters.
 */
package at.lorrorix.flowy.admin.features.text_template.requests;

import at.lorrorix.flowy.admin.requests.SearchByNameRequest;

import lombok.Getter;
import lombok.Setter;

import org.springdoc.core.annotations.ParameterObject;

@Getter
@Setter
@ParameterObject
public class TextTemplateSearchRequest extends SearchByNameRequest {

    private Boolean isSystem;

}

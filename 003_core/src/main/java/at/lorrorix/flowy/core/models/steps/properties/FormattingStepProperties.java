/*
 * Configures a formatting step that applies one action to a non-empty list of source-target pairs,
 * with the action's own settings held in fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.FormattingAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.formatting.DecimalFormatFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public final class FormattingStepProperties implements StepProperties {

	@NotNull
	private FormattingAction action;

	@NotEmpty
	private List<SourceTarget> converts;

	@Valid
	@NotNull
	@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
		property = "action")
	@JsonSubTypes({
		@JsonSubTypes.Type(value = DecimalFormatFields.class, name = "DECIMAL_FORMAT")
	})
	@Schema(description = "DECIMAL_FORMAT: DecimalFormatFields")
	private DecimalFormatFields fields;

}

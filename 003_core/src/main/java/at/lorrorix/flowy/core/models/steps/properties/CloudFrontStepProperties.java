/*
 * Describes a CloudFront step as an action, a credential and an action-specific fields object.
 * Jackson reads the JSON action value as the type id that picks the class for fields, so the
 * action and the shape of fields must agree. Bean validation then checks the top-level values and
 * cascades into the chosen fields object.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.CloudFrontAction;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.CreateCloudFrontStepFields;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.DeleteCloudFrontStepFields;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.UpdateCloudFrontStepFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The action is also the type id that selects the class of fields.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class CloudFrontStepProperties implements StepProperties {

    /**
     * Besides being stored as the enum, its name must match one of the type names listed on
     * fields, or the fields object cannot be read.
     */
    @NotNull
    private CloudFrontAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // LIST has no CloudFront-specific class and reuses TargetObjectProperties. The @Schema
            // text below repeats this mapping only for the API docs and has to be changed along
            // with it.
            @JsonSubTypes.Type(value = CreateCloudFrontStepFields.class, name = "CREATE"),
            @JsonSubTypes.Type(value = TargetObjectProperties.class, name = "LIST"),
            @JsonSubTypes.Type(value = UpdateCloudFrontStepFields.class, name = "UPDATE"),
            @JsonSubTypes.Type(value = DeleteCloudFrontStepFields.class, name = "DELETE")
    })
    @Schema(description = """
            CREATE: CreateCloudFrontStepFields,
            LIST: TargetObjectProperties,
            UPDATE: UpdateCloudFrontStepFields,
            DELETE: DeleteCloudFrontStepFields
            """)
    private Object fields;

}

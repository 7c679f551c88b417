/*
 * Binds an image step: the action to run, the cache path that receives the result, and a fields
 * object whose concrete class depends on the action. When JSON is read, the "action" value next to
 * "fields" picks that class, so the two must agree.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.ImageAction;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.image.ConvertImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.CropImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.FromTemplateImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.RescaleImageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.image.SourceImageStepFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Type id NONE means this object carries no type id of its own; only the fields property below is
 * polymorphic.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class ImageStepProperties extends ScriptEngineStepProperties {

    @NotNull
    private ImageAction action;

    /**
     * The whole string must match "$." followed by word characters or dots: "$.result.thumb"
     * passes, while "result.thumb" and "$." fail.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @Valid
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action"
    )
    @JsonSubTypes({
            // INFO and DOWNLOAD both bind to SourceImageStepFields.
            @JsonSubTypes.Type(value = ConvertImageStepFields.class, name = "CONVERT"),
            @JsonSubTypes.Type(value = RescaleImageStepFields.class, name = "RESCALE"),
            @JsonSubTypes.Type(value = FromTemplateImageStepFields.class, name = "FROM_TEMPLATE"),
            @JsonSubTypes.Type(value = SourceImageStepFields.class, name = "INFO"),
            @JsonSubTypes.Type(value = SourceImageStepFields.class, name = "DOWNLOAD"),
            @JsonSubTypes.Type(value = CropImageStepFields.class, name = "CROP")
    })
    @Schema(description = """
            CONVERT: ConvertImageStepFields,
            RESCALE: RescaleImageStepFields,
            FROM_TEMPLATE: FromTemplateImageStepFields,
            INFO: SourceImageStepFields,
            DOWNLOAD: SourceImageStepFields,
            CROP: CropImageStepFields
            """)
    private Object fields;
}

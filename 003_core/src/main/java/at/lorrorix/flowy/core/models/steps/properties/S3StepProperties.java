/*
 * Describes an S3 step: the action, the credential and an action-specific fields object. The
 * action value is the type id that selects the class of fields, and validation cascades into it.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.S3Action;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.s3.CreateS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.DeleteS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.ListS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.ReadS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.S3StepFields;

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
 * Id.NONE at class level means type information applies only to fields.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class S3StepProperties implements StepProperties {

    @NotNull
    private S3Action action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Unlike most step classes, fields is declared as S3StepFields, not Object. Every class listed
     * below must therefore be assignable to S3StepFields, or Jackson rejects it as a subtype.
     */
    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // Each of the four actions binds its own fields class. The @Schema text repeats the
            // mapping only for the API docs.
            @JsonSubTypes.Type(value = ListS3StepFields.class, name = "LIST"),
            @JsonSubTypes.Type(value = CreateS3StepFields.class, name = "CREATE"),
            @JsonSubTypes.Type(value = ReadS3StepFields.class, name = "READ"),
            @JsonSubTypes.Type(value = DeleteS3StepFields.class, name = "DELETE")
    })
    @Schema(description = """
            LIST: ListS3StepFields,
            CREATE: CreateS3StepFields,
            READ: ReadS3StepFields,
            DELETE: DeleteS3StepFields
            """)
    private S3StepFields fields;

}

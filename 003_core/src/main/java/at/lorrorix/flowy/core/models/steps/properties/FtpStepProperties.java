package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ftp.RenameFtpStepFields;
import at.lorrorix.flowy.core.steps.ftp.FtpAction;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Works on an FTP or SFTP credential. Only RENAME carries extra fields.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class FtpStepProperties implements StepProperties {

    @NotNull
    private FtpAction action;

    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * Remote path the action works on; for RENAME, the new path.
     */
    @NotBlank
    @Pattern(regexp = "\\$\\.[\\w.]+|^((?!/\\./)(?!//).)*((?<!/\\.))$",
             message = "The 'path' field must contain a valid path or a recognized cache path")
    @Schema(description = "Supported: cache path, raw value.")
    private String path;

    /**
     * Where the result is stored; for UPLOAD, where the content is read from.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @Valid
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // The other actions carry no fields. Object.class lets any value, including null, through.
            @JsonSubTypes.Type(value = Object.class, name = "DOWNLOAD"),
            @JsonSubTypes.Type(value = Object.class, name = "UPLOAD"),
            @JsonSubTypes.Type(value = Object.class, name = "LIST"),
            @JsonSubTypes.Type(value = Object.class, name = "DELETE"),
            @JsonSubTypes.Type(value = Object.class, name = "MAKE_DIRECTORY"),
            @JsonSubTypes.Type(value = RenameFtpStepFields.class, name = "RENAME")
    })
    @Schema(description = """
            DOWNLOAD: null,
            UPLOAD: null,
            LIST: null,
            DELETE: null,
            MAKE_DIRECTORY: null,
            RENAME: RenameFtpStepFields
            """)
    private Object fields;

}

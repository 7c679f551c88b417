/*
 * Chooses between COMPRESS and DECOMPRESS and carries the matching settings object, whose class
 * Jackson picks from the action value. Equality also compares the inherited fields.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.steps.ZipAction;
import at.lorrorix.flowy.core.models.steps.properties.zip.CompressZipFields;
import at.lorrorix.flowy.core.models.steps.properties.zip.DecompressZipFields;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * For COMPRESS, targetObject is the archive that entries are added to; for DECOMPRESS, it receives
 * the entries.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class ZipStepProperties extends TargetObjectProperties {

    /**
     * Also serves as the type id key for fields.
     */
    @NotNull
    private ZipAction action;

    @Valid
    @NotNull
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // For example {"action":"DECOMPRESS","fields":{...}} makes fields a
            // DecompressZipFields instance.
            @JsonSubTypes.Type(value = CompressZipFields.class, name = "COMPRESS"),
            @JsonSubTypes.Type(value = DecompressZipFields.class, name = "DECOMPRESS")
    })
    @Schema(description = """
            COMPRESS: CompressZipFields,
            DECOMPRESS: DecompressZipFields
            """)
    private Object fields;

}

/*
 * Zip decompression fields: a single source path naming the object to unpack.
 */
package at.lorrorix.flowy.core.models.steps.properties.zip;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class DecompressZipFields implements Serializable {

    /**
     * Matched against the whole string, so "$.files.archive" passes while "$.files.archive[0]"
     * fails on the brackets.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Source object is not valid path")
    private String sourceObject;

}

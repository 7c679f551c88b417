/*
 * Zip compression fields: the list of entries to pack.
 */
package at.lorrorix.flowy.core.models.steps.properties.zip;

import at.lorrorix.flowy.core.models.steps.properties.ZipElement;

import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class CompressZipFields implements Serializable {

    @NotEmpty
    private List<ZipElement> entries;

}

/*
 * Body for writing a storage entry: process id and value must be non-null, and key must be
 * non-blank and 2 to 250 characters, while expireOn has no constraint and may be null.
 */
package at.lorrorix.flowy.admin.features.storage.requests;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StorageUpsertRequest {

    @NotNull
    private Long processId;

    @NotBlank
    @Size(min = 2, max = 250)
    private String key;

    @NotNull
    private Object value;

    private OffsetDateTime expireOn;
}

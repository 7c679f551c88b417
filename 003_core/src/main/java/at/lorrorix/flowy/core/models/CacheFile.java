/*
 * Holds a cached file's id and raw bytes taken from its entity, with JSON output handled by
 * CacheFileSerializer.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.config.CacheFileSerializer;
import at.lorrorix.flowy.core.entities.CacheFileEntity;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import lombok.Getter;

import org.springframework.lang.NonNull;

@JsonSerialize(using = CacheFileSerializer.class)
@Getter
public class CacheFile implements Serializable {

    private final long id;

    private final byte[] file;

    public CacheFile(@NonNull final CacheFileEntity entity) {
        this.id = entity.getId();
        this.file = entity.getFile();
    }

    @Override
    public String toString() {
        // Reports the byte length rather than the content; a null file array would make this throw
        // NullPointerException.
        return "Flowy Cache File (ID: %s, Size: %s B)".formatted(
                this.getId(),
                this.getFile().length
        );
    }
}

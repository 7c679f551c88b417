/*
 * JPA entity in the storage table that keeps a keyed value, optionally tied to a process. The
 * value is held as JSON and carries an expiry time.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.models.StorageValueWrapper;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "storage")
public class StorageEntity extends UpdatableEntity {

    @Getter
    @Setter
    private String key;

    @Getter
    @Setter
    @JdbcTypeCode(SqlTypes.JSON)
    private StorageValueWrapper valueWrapper;

    @Getter
    @Setter
    private OffsetDateTime expireOn;

    /**
     * Loaded lazily and joined through process_id.
     */
    @Getter
    @Setter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_id")
    private ProcessEntity process;
}

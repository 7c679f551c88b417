/*
 * Adds a modification time, which Hibernate sets on each insert and update, to the creation data
 * from CreatableEntity.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.MappedSuperclass;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

@MappedSuperclass
public abstract class UpdatableEntity extends CreatableEntity {

    @UpdateTimestamp
    @Getter
    @Setter
    private OffsetDateTime modifiedOn;

}

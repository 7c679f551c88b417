/*
 * Mapped superclass adding createdOn, which Hibernate's @CreationTimestamp fills when the row is
 * first inserted. With only a getter, code never assigns it.
 */
package at.lorrorix.flowy.core.entities;

import jakarta.persistence.MappedSuperclass;

import java.time.OffsetDateTime;

import lombok.Getter;

import org.hibernate.annotations.CreationTimestamp;

@Getter
@MappedSuperclass
public abstract class CreatableEntity extends BaseEntity {

    @CreationTimestamp
    private OffsetDateTime createdOn;

}

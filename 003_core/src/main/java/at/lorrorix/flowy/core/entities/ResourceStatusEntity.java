/*
 * Mapped superclass that adds a status, stored as the ActiveStatus name, to every resource entity
 * extending it; a newly constructed instance starts ACTIVE until set otherwise.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ActiveStatus;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
public abstract class ResourceStatusEntity extends ResourceEntity {

    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private ActiveStatus status = ActiveStatus.ACTIVE;
}

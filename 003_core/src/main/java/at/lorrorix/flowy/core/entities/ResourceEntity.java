package at.lorrorix.flowy.core.entities;

import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of every named resource (process, setting, template, ...).
 */
@Getter
@Setter
@MappedSuperclass
public abstract class ResourceEntity extends UpdatableEntity {

    private String name;

}

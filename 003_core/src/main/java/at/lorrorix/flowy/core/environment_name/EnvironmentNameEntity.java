package at.lorrorix.flowy.core.environment_name;

import at.lorrorix.flowy.core.entities.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored name from which an environment name is picked at random.
 */
@Entity
@Table(name = "environment_name")
@Getter
@Setter
public class EnvironmentNameEntity extends BaseEntity {

    private String name;
}

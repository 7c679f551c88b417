package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ResourceType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A resource referenced by name and type, e.g. a module's resources or a missing resource.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ResourceName implements Serializable {

    private String name;

    private ResourceType type;
}

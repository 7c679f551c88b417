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
 * A resource referenced by id and type, e.g. a resource that was not exported or a module member.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ResourceId implements Serializable {

    private Long id;

    private ResourceType type;
}

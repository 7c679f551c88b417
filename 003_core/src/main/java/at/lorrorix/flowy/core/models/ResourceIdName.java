/*
 * Holds a resource's id, name and type as a JPA embeddable, and declares the native-query result
 * mapping "ResourceIdNameMapping" that builds instances through the all-args constructor. The
 * three column results must stay in field declaration order, because Lombok's constructor takes
 * its parameters in that order.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ResourceType;

import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Embeddable;
import jakarta.persistence.SqlResultSetMapping;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
@SqlResultSetMapping(
    name = "ResourceIdNameMapping",
    classes = @ConstructorResult(
        targetClass = ResourceIdName.class,
        columns = {
            @ColumnResult(name = "resourceId", type = Long.class),
            @ColumnResult(name = "resourceName", type = String.class),
            @ColumnResult(name = "resourceType", type = ResourceType.class)
        }
    )
)
public class ResourceIdName {

	// Primitive, so an instance made by the no-arg constructor holds 0 here.
	private long resourceId;

	private String resourceName;

	private ResourceType resourceType;

}

/*
 * Maps a resource entity, or raw field values, into the common read model behind the Resource
 * interface. Each of the four constructors sends id, name and timestamps through init. The two
 * constructors that take role entities also turn each one into a ResourceRole, while the other two
 * leave roles null.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.entities.ResourceEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public abstract class BaseResource implements Resource {

    protected Long id;

    protected String name;

    protected OffsetDateTime createdOn;

    protected OffsetDateTime modifiedOn;

    /**
     * Roles stay null when a constructor without role entities was used; NON_NULL then leaves the
     * field out of JSON output instead of writing null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected List<ResourceRole> roles;

    protected BaseResource(final ResourceEntity entity) {
        this.init(entity.getId(), entity.getName(), entity.getCreatedOn(), entity.getModifiedOn());
    }

    /**
     * The role list must not be null, since stream() is called on it directly; an empty list
     * yields an empty roles list, which is still serialized.
     */
    protected BaseResource(final ResourceEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        this.init(entity.getId(), entity.getName(), entity.getCreatedOn(), entity.getModifiedOn());
        this.roles = resourceRoleEntities.stream()
                .map(ResourceRole::new)
                .collect(Collectors.toList());
    }

    /**
     * The primitive long id is boxed into the Long field, so resources built this way never carry
     * a null id.
     */
    protected BaseResource(final long id,
                           final String name,
                           final OffsetDateTime createdOn,
                           final OffsetDateTime modifiedOn,
                           final List<ResourceRoleEntity> resourceRoleEntities) {
        this.init(id, name, createdOn, modifiedOn);
        this.roles = resourceRoleEntities.stream()
                .map(ResourceRole::new)
                .collect(Collectors.toList());
    }

    protected BaseResource(final long id,
                           final String name,
                           final OffsetDateTime createdOn,
                           final OffsetDateTime modifiedOn) {
        this.init(id, name, createdOn, modifiedOn);
    }

    private void init(final long id,
                      final String name,
                      final OffsetDateTime createdOn,
                      final OffsetDateTime modifiedOn) {
        this.id = id;
        this.name = name;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;

    }
}

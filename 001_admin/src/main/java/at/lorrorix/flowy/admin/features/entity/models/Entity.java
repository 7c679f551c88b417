/*
 * Builds the admin view of a FlowyEntity. BaseResource takes the shared resource data and roles,
 * and init then copies status, credential name, GDPR flag, execution limits and fields. Each field
 * becomes an EntityField and gets the relation declared under the same field name. The two
 * constructors differ only in filling system permission roles; without them the set stays empty.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity_system_permission_role.EntitySystemPermissionRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.BaseResource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class Entity extends BaseResource {

    private ActiveStatus status;
    private List<EntityField> fields;
    private String credentialName;
    private Boolean isGdprRelevant;
    /**
     * Starts empty so the two-argument constructor yields an empty set, not null.
     */
    private Set<EntitySystemPermissionRole> systemPermissionRoles = new HashSet<>();
    private boolean basicAccessAuthentication;
    private short priority;
    private int overallSimultaneousExecutions;
    private int simultaneousExecutionsPerInstance;
    private int maxRequestSize;


    public Entity(final FlowyEntity entity, final List<ResourceRoleEntity> resourceRoleEntities) {
        super(entity, resourceRoleEntities);
        init(entity);
    }

    public Entity(final FlowyEntity entity, final List<ResourceRoleEntity> resourceRoleEntities,
                  final List<EntitySystemPermissionRoleEntity> systemPermissionRoles) {
        super(entity, resourceRoleEntities);
        // Each row is cut down to role id and permission type. Records compare by value, so the
        // set drops repeated pairs, for example two rows with role 5 and the same permission type.
        this.systemPermissionRoles = systemPermissionRoles.stream()
                .map(e -> new EntitySystemPermissionRole(e.getRole().getId(), e.getPermissionType()))
                .collect(Collectors.toSet());
        init(entity);
    }

    private void init(final FlowyEntity entity) {
        status = entity.getStatus();
        // The entity holds its credential by name; null when it has none.
        credentialName = entity.getCredentialName();
        isGdprRelevant = entity.getIsGdprRelevant();

        // attach the relation defined for a field, if any
        fields = entity.getFields().stream()
                .map(f -> {
                    var field = new EntityField(f);
                    entity.getRelations().forEach(r -> {
                        if (field.getName().equals(r.getField())) {
                            field.setRelation(new RelationId(r.getRelation().getId(), r.getType()));
                        }
                    });
                    return field;
                })
                .toList();

        basicAccessAuthentication = entity.isBasicAccessAuthentication();
        priority = entity.getPriority();
        overallSimultaneousExecutions = entity.getOverallSimultaneousExecutions();
        simultaneousExecutionsPerInstance = entity.getSimultaneousExecutionsPerInstance();
        maxRequestSize = entity.getMaxRequestSize();
    }
}

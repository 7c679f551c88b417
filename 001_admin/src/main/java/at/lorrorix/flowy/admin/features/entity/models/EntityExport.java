/*
 * Mutable snapshot of a FlowyEntity that names its relation targets and credential by name rather
 * than by id. The no-argument constructor keeps the defaults, GDPR false and version 1, for
 * setters to fill. The copying constructor overwrites every member from the entity and the given
 * role exports.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.models.ResourceExport;
import at.lorrorix.flowy.core.models.SystemPermissionRoleExport;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class EntityExport extends ResourceExport {

    @NotNull
    private ActiveStatus status;

    @NotNull
    private List<FlowyEntityField> fields;

    private List<RelationExport> relations;

    private String credentialName;

    /**
     * This default applies only with the no-argument constructor; the entity constructor copies
     * the entity's value, which may be null.
     */
    private Boolean isGdprRelevant = false;

    private int version = 1;

    private Set<SystemPermissionRoleExport> systemPermissionRoleExports;


    private boolean basicAccessAuthentication;

    private short priority;
    private int overallSimultaneousExecutions;
    private int simultaneousExecutionsPerInstance;
    private int maxRequestSize;


    public EntityExport(
            final FlowyEntity entity,
            final List<ResourceRoleEntity> resourceRoles,
            final Set<SystemPermissionRoleExport> systemPermissionRoleExports) {
        super(entity.getName(), resourceRoles);
        status = entity.getStatus();
        fields = entity.getFields();
        // Each relation keeps its field and type, and its target entity is given by name, not id.
        relations = entity.getRelations().stream()
                .map(r -> new RelationExport(r.getField(), r.getType(), r.getRelation().getName()))
                .toList();
        // An entity without a credential gives a null credential name instead of failing.
        credentialName = entity.getCredential() == null ? null : entity.getCredential().getName();
        isGdprRelevant = entity.getIsGdprRelevant();
        version = entity.getVersion();
        this.systemPermissionRoleExports = systemPermissionRoleExports;
        basicAccessAuthentication = entity.isBasicAccessAuthentication();
        priority = entity.getPriority();
        overallSimultaneousExecutions = entity.getOverallSimultaneousExecutions();
        simultaneousExecutionsPerInstance = entity.getSimultaneousExecutionsPerInstance();
        maxRequestSize = entity.getMaxRequestSize();
    }

}

/*
 * Builds a flat export copy of a FlowyEntity for serialization. The constructor reads each setting
 * from the entity and keeps the field list as given. It turns every relation into a RelationExport
 * that carries the related entity's name instead of the entity itself. The resource name and role
 * entities go to the parent constructor, and the system permission role exports are stored as
 * passed in.
 */
package at.lorrorix.flowy.core.models.exports;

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
   * The defaults false and 1 hold only for objects made by the no-argument constructor; the entity
   * constructor overwrites both with whatever the entity returns.
   */
  private Boolean isGdprRelevant = false;
  private int version = 1;
  private Set<SystemPermissionRoleExport> systemPermissionRoleExports;
  private boolean basicAccessAuthentication;
  private short priority;
  private int overallSimultaneousExecutions;
  private int simultaneousExecutionsPerInstance;
  private int maxRequestSize;
  private boolean processCacheStepLogsEnabled;
  private boolean triggerLogFaultyRequest;

  public EntityExport(
      final FlowyEntity e,
      final List<ResourceRoleEntity> resourceRoles,
      final Set<SystemPermissionRoleExport> systemPermissionRoleExports
  ) {
    super(e.getName(), resourceRoles);
    this.status = e.getStatus();
    this.fields = e.getFields();
    // Calling stream() on the relations means the entity must return a non-null list, or a
    // NullPointerException is thrown; Stream.toList() yields an unmodifiable list in the entity's
    // order.
    this.relations = e.getRelations().stream()
                      .map(r -> new RelationExport(r.getField(), r.getType(), r.getRelation().getName())).toList();
    this.credentialName = e.getCredentialName();
    this.isGdprRelevant = e.getIsGdprRelevant();
    this.version = e.getVersion();
    // Taken from the caller rather than the entity, so the caller decides which permission roles
    // are exported.
    this.systemPermissionRoleExports = systemPermissionRoleExports;
    this.basicAccessAuthentication = e.isBasicAccessAuthentication();
    this.priority = e.getPriority();
    this.overallSimultaneousExecutions = e.getOverallSimultaneousExecutions();
    this.simultaneousExecutionsPerInstance = e.getSimultaneousExecutionsPerInstance();
    this.maxRequestSize = e.getMaxRequestSize();
    this.processCacheStepLogsEnabled = e.isProcessCacheStepLogsEnabled();
    this.triggerLogFaultyRequest = e.isTriggerLogFaultyRequest();
  }

}

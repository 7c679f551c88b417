/*
 * Builds an export copy of a ProcessCredentialEntity that keeps its structure and settings but no
 * stored values. Type, status, flags, admin options and the encrypted-field list are copied as
 * returned by the entity. The values map is rebuilt with the same keys, each mapped to null. Name
 * and role entities go to the parent constructor.
 */
package at.lorrorix.flowy.core.models.exports;

import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;
import at.lorrorix.flowy.core.models.ResourceExport;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public final class ProcessCredentialExport extends ResourceExport {

  @NotNull
  private ProcessCredentialType type;
  @NotNull
  private ActiveStatus status;
  private Boolean isGdprRelevant;
  private Boolean isSystem;
  private Map<String, Object> adminOptions;
  private List<CredentialFieldEncryptionStatus> encryptedFields;
  private Map<String, Object> values;

  public ProcessCredentialExport(
      final ProcessCredentialEntity e,
      final List<ResourceRoleEntity> resourceRoleEntities
  ) {
    super(e.getName(), resourceRoleEntities);
    this.type = e.getType();
    this.status = e.getStatus();
    this.isGdprRelevant = e.getIsGdprRelevant();
    this.isSystem = e.getIsSystem();
    // Admin options and encrypted-field statuses are assigned as returned, without the blanking
    // applied to values.
    this.adminOptions = e.getAdminOptions();
    this.encryptedFields = e.getEncryptedFields();
    // Export only the keys; secret values are blanked out
    if (Objects.nonNull(e.getValues())) {
      // A HashMap is used because it accepts null values; for entity values of {"user": "a",
      // "password": "b"} the export holds {"user": null, "password": null}. If the entity's values
      // are null, this field stays null.
      final var voidValues = new HashMap<String, Object>();
      e.getValues().keySet().forEach(k -> voidValues.put(k, null));
      this.values = voidValues;
    }
  }

}

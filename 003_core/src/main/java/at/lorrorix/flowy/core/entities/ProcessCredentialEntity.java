/*
 * Maps a process credential to the process_credential table, adding to ResourceStatusEntity a
 * type, a JSON map of values with a JSON list of per-field encryption status, optional admin
 * options, two flags, and a read-only link to role rows.
 */
package at.lorrorix.flowy.core.entities;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.CredentialFieldEncryptionStatus;

import jakarta.persistence.Basic;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.SQLRestriction;
import org.hibernate.type.SqlTypes;

@Entity
@Getter
@Setter
@Table(name = "process_credential")
public class ProcessCredentialEntity extends ResourceStatusEntity {

  /**
   * Stored as the constant name, so renaming a ProcessCredentialType constant means rows holding
   * the old name no longer map.
   */
  @Enumerated(EnumType.STRING)
  private ProcessCredentialType type;

  @Basic
  @JdbcTypeCode(SqlTypes.JSON)
  private Map<String, Object> values = new HashMap<>();

  @Basic
  @JdbcTypeCode(SqlTypes.JSON)
  private List<CredentialFieldEncryptionStatus> encryptedFields = new ArrayList<>();

  @Basic
  @JdbcTypeCode(SqlTypes.JSON)
  private Map<String, Object> adminOptions;

  private Boolean isGdprRelevant = false;

  private Boolean isSystem = false;

  /**
   * Role rows whose resource_id equals this id, filtered to resource_type PROCESS_CREDENTIAL; this
   * side never inserts or updates them, and its accessors are private.
   */
  @OneToMany(fetch = FetchType.LAZY)
  @JoinColumn(
    name = "resource_id",
    referencedColumnName = "id",
    insertable = false,
    updatable = false
  )
  @SQLRestriction("resource_type = 'PROCESS_CREDENTIAL'")
  @Getter(AccessLevel.PRIVATE)
  @Setter(AccessLevel.PRIVATE)
  private Set<ResourceRoleEntity> resourceRoles = new HashSet<>();

}

/*
 * Holds an entity and two mutable flags. Lombok adds setters only for the flags, because the
 * entity field is final.
 */
package at.lorrorix.flowy.admin.features.entity.models;

import at.lorrorix.flowy.core.entity.entities.FlowyEntity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class UpdatedEntity {

  private final FlowyEntity entity;
  private boolean isUpdated;
  private boolean isNewEntity;
}

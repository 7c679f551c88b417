/*
 * Defines one persistence backend per process credential type. PersistenceContext keeps the
 * implementations in a map keyed by credential type and routes each call to the one matching the
 * entity's credential. Validate and execute come in pairs: validate/generate for creation and
 * validateUpdate/executeUpdate for changes. The remaining methods read an existing external table
 * or collection back into entity form.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import at.lorrorix.flowy.admin.features.entity.models.EntityPersistenceResult;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceEntity;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceInfo;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFromPersistenceRequest;
import at.lorrorix.flowy.admin.features.entity.requests.EntityRequest;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.util.List;

public interface EntityPersistence {

  EntityPersistenceResult validate(FlowyEntity entity);

  EntityPersistenceResult generate(FlowyEntity entity);

  EntityPersistenceResult validateUpdate(FlowyEntity entity);

  EntityPersistenceResult executeUpdate(FlowyEntity entity);

  /**
   * Removes the entity's storage and returns a list of strings from the backend.
   */
  List<String> delete(FlowyEntity entity);

  ProcessCredentialType getType();

  /**
   * Reads the named external table or collection through the credential and builds an entity
   * description from it.
   */
  PersistenceEntity getPersistenceEntity(String persistenceName, ProcessCredentialEntity credential, long userId);

  EntityRequest getEntityRequest(EntityFromPersistenceRequest request, ProcessCredentialEntity credential);

  PersistenceInfo getPersistenceInfo(ProcessCredentialEntity credential, String persistenceName);

  boolean existMoreThanRange(ProcessCredentialEntity credential, String tableName, String columnName, EntityDataType dataType);
}

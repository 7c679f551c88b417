/*
 * Adds id-and-type lookups for process credentials on top of ProcessCredentialRepository. The
 * lookups by name and by id come from Spring Data's method-name query derivation; the lookup by
 * entity id uses an explicit JPQL query.
 */
package at.lorrorix.flowy.admin.features.process_credential;

import at.lorrorix.flowy.admin.features.process_credential.models.ProcessCredentialIdType;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import java.util.Optional;

import org.springframework.data.jpa.repository.Query;

public interface ProcessCredentialAdminRepository extends ProcessCredentialRepository {

  Optional<ProcessCredentialIdType> findIdAndTypeByName(String name);

  /**
   * Matches on the credential name that the entity stores, so an entity naming no existing
   * credential yields an empty Optional.
   */
  @Query("""
      select new at.lorrorix.flowy.admin.features.process_credential.models.ProcessCredentialIdType(pc.id, pc.type)
      from ProcessCredentialEntity pc
               join FlowyEntity e on pc.name = e.credentialName
      where e.id = ?1""")
  Optional<ProcessCredentialIdType> findIdAndTypeByEntityId(long entityId);

  Optional<ProcessCredentialIdType> findIdAndTypeById(long id);

}

/*
 * Spring Data repository for relation rows linking one entity to another, with derived deletes,
 * existence checks and lookups by either side.
 */
package at.lorrorix.flowy.admin.features.entity.repositories;

import at.lorrorix.flowy.core.entity.entities.FlowyRelationEntity;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.repositories.BaseRepository;

import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface RelationEntityRepository extends BaseRepository<FlowyRelationEntity> {

  void deleteByEntityId(long entityId);

  void deleteByRelationId(long relationId);

  /**
   * Projects the owning entity of each row that points at the given relation, labelled with the
   * ENTITY resource type.
   */
  @Query(
      """
  select new at.lorrorix.flowy.core.models.ResourceIdName(
  f.entity.id, f.entity.name, at.lorrorix.flowy.core.enums.ResourceType.ENTITY
  )
  from FlowyRelationEntity f where f.relation.id = ?1
""")
  Set<ResourceIdName> findEntitiesByRelation(long relationId);

  boolean existsByRelationId(long relationId);
}

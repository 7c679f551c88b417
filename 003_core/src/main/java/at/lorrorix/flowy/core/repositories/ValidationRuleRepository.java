/*
 * Finds validation rules outside a given set of ids and reports VALIDATION_RULE as its resource
 * type.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface ValidationRuleRepository extends ResourceRepository<ValidationRuleEntity> {

  /**
   * For example, keepIds {1, 2} returns every rule except ids 1 and 2.
   */
  @Query("""
      select vr
      from ValidationRuleEntity vr
      where vr.id not in ?1""")
  List<ValidationRuleEntity> findByIdNotIn(Set<Long> keepIds);

  @Override
  default ResourceType getType() {
    return ResourceType.VALIDATION_RULE;
  }
}

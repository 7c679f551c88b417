/*
 * Links triggers to validation rules by rule name and type. Lookups and deletes go by trigger id,
 * a rule name can be renamed in place, and a delete by rule id resolves the name through a
 * subquery.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.projections.IdNameProj;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface TriggerValidationRuleRepository
    extends BaseRepository<TriggerValidationRuleEntity> {

  List<TriggerValidationRuleEntity> findByTriggerId(long triggerId);

  /**
   * Returns the rule's id and name, not the link's, and the inner join drops any link whose name
   * has no rule row.
   */
  @Query(
      value =
          """
      select r.id, r.name from trigger_validation_rule tr
      inner join validation_rule r on tr.validation_rule_name = r.name where tr.trigger_id = ?1
      """,
      nativeQuery = true)
  List<IdNameProj> findValidationRulesByTriggerId(long triggerId);

  void deleteByTriggerId(long triggerId);

  boolean existsByTriggerIdAndValidationRuleNameAndType(
      long triggerId, String validationRuleName, TriggerValidationType type);

  /**
   * Renames the stored name in bulk; because links refer to rules by name, a rule rename must also
   * run this for its links to keep matching.
   */
  @Modifying
  @Query(
      "update TriggerValidationRuleEntity tvr set tvr.validationRuleName = ?2 where tvr.validationRuleName = ?1")
  void updateValidationRuleName(String validationRuleName, String newValidationRuleName);

  /**
   * Deletes the links to the rule with this id; links hold the rule by name.
   */
  @Modifying
  @Query("delete from TriggerValidationRuleEntity tvr where tvr.validationRuleName = (select vr.name from ValidationRuleEntity vr where vr.id = ?1)")
  void deleteByValidationRuleId(long validationRuleId);
}

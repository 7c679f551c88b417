/*
 * Process queries for GDPR checks, unlinking entities and validation rules, timeouts and text
 * search in step definitions. Several queries read single columns instead of whole entities. Two
 * queries return ResourceIdName values typed PROCESS. The @Modifying updates null out a process's
 * reference to an entity or a validation rule.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.custom.CustomCoreProcessRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ProcessRepository extends ResourceRepository<ProcessEntity>, CustomCoreProcessRepository {

    /**
     * Ids and names of processes with the given GDPR flag and status.
     */
    List<IdNameProj> findByIsGdprRelevantAndStatus(final boolean isGdprRelevant, final ActiveStatus status);

    @Override
    default ResourceType getType() {
        return ResourceType.PROCESS;
    }

    /**
     * Detaches every process linked to the entity and bumps its modifiedOn; the process rows
     * themselves stay.
     */
    @Modifying
    @Query("update ProcessEntity set entity = null, modifiedOn = current_timestamp where entity.id = ?1")
    void removeEntityId(final long entityId);

    /**
     * Ids of processes tied to the entity, filtered by the system flag.
     */
    List<IdProj> findIdByEntityIdAndIsSystem(final long entityId, final boolean isSystem);

    boolean existsByIdAndIsSystem(final long id, final boolean isSystem);

    /**
     * Reads only the status column; empty when no process has the id.
     */
    @Query("select p.status from ProcessEntity p where p.id = ?1")
    Optional<ActiveStatus> findStatusById(final long id);

    /**
     * The get prefix is a Spring Data query prefix like find, so this runs a query by name.
     */
    ProcessEntity getReferenceByName(final String name);

    /**
     * Selects processes whose limit is strictly greater than the argument, whatever the After in
     * the name suggests. An argument of 0 lists every process with a positive limit; null limits
     * never match.
     */
    @Query("""
            select new at.lorrorix.flowy.core.models.ResourceIdName(p.id, p.name, at.lorrorix.flowy.core.enums.ResourceType.PROCESS)
            from ProcessEntity p
            where p.maxProcessingDurationInMSec > ?1""")
    List<ResourceIdName> findByMaxProcessingDurationInMSecAfter(final int maxProcessingDurationInMSec);

    /**
     * Empty both when the id is unknown and when the process has no rule name.
     */
    @Query("select p.inputValidationRuleName from ProcessEntity p where p.id = ?1")
    Optional<String> findInputValidationRuleNameById(final long id);

    /**
     * Processes whose steps JSON text contains the term, e.g. "credentialName": "smtp".
     */
    @Query(value = "select p.id as id, p.name as name from process p where cast(p.steps as text) like concat('%', ?1, '%')",
            nativeQuery = true)
    List<IdNameProj> findIdNameByStepsContaining(final String term);

    /**
     * The term is matched as a plain substring of the steps JSON text, so % or _ inside it act as
     * LIKE wildcards. Each hit becomes a ResourceIdName typed PROCESS.
     */
    default List<ResourceIdName> findByStepProperties(final String term) {
        return findIdNameByStepsContaining(term).stream()
                .map(p -> new ResourceIdName(p.getId(), p.getName(), ResourceType.PROCESS))
                // Mutable: the resource deleter adds further usages to this list.
                .collect(Collectors.toList());
    }

  /**
   * Processes hold their validation rules by name; these clear the links to the rule with this id.
   */
  @Modifying
  @Query("update ProcessEntity p set p.inputValidationRuleName = null where p.inputValidationRuleName = (select vr.name from ValidationRuleEntity vr where vr.id = ?1)")
  void unsetInputValidationRule(long validationRuleId);

  /**
   * Works like the input rule variant above, but for the output rule name. If no rule has the id,
   * the subquery yields null, = null matches nothing, and no row changes.
   */
  @Modifying
  @Query("update ProcessEntity p set p.outputValidationRuleName = null where p.outputValidationRuleName = (select vr.name from ValidationRuleEntity vr where vr.id = ?1)")
  void unsetOutputValidationRule(long validationRuleId);
}

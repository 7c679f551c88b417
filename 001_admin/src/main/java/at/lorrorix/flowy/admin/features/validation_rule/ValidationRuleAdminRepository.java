/*
 * Repository for validation rules that detaches a rule from the rules and entities that reference
 * it and lists where a rule is used, on top of the inherited resource queries. Rules are
 * referenced by name, not id, so each native query first looks up the name from the given id with
 * a subquery. The usage queries return Usage rows of three kinds (trigger rests, including rules
 * and processes), either unrestricted or limited to resources the user reaches through roles.
 */
package at.lorrorix.flowy.admin.features.validation_rule;

import at.lorrorix.flowy.admin.models.Usage;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.ResourceRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ValidationRuleAdminRepository extends ResourceRepository<ValidationRuleEntity> {

    /**
     * Removes the rule (rules include each other by name) from every including rule and bumps
     * modified_on. Only rows that contain it are updated, so other rules keep their timestamp.
     */
    @Modifying
    @Query(value = """
            update validation_rule set "includes" = array_remove("includes", (select v.name from validation_rule v where v.id = ?1)), modified_on = current_timestamp
            where (select v.name from validation_rule v where v.id = ?1) = any("includes")
            """, nativeQuery = true)
    void removeInclusionId(long id);

    /**
     * This bulk JPQL update clears the entity link on every rule tied to entityId. It bypasses the
     * persistence context, so rule entities already loaded in the session keep the old link until
     * they are reloaded.
     */
    @Modifying
    @Query("update ValidationRuleEntity set entity = null, modifiedOn = current_timestamp where entity.id = ?1")
    void removeEntityId(long entityId);

    /**
     * Returns only the ids of rules attached to the entity whose system flag matches isSystem.
     */
    List<IdProj> findIdByEntityIdAndIsSystem(long entityId, boolean isSystem);

    /**
     * If no rule has the given id, the name subquery yields null and every comparison is unknown,
     * so the page is empty. A process that uses the rule as both input and output rule still gives
     * one row, because both tests sit in one where clause.
     */
    @Query(value = """
            select tr.id           as id,
                   tr.name         as name,
                   'TRIGGER_REST'  as type
            from trigger_validation_rule tvr
                     inner join trigger_rest tr on tvr.trigger_id = tr.id
            where tvr.validation_rule_name = (select v.name from validation_rule v where v.id = ?1)
            union all
            select vr.id             as id,
                   vr.name           as name,
                   'VALIDATION_RULE' as type
            from validation_rule vr
            where (select v.name from validation_rule v where v.id = ?1) = any (vr."includes")
            union all
            select p.id      as id,
                   p.name    as name,
                   'PROCESS' as type
            from process p
            where p.input_validation_rule_name = (select v.name from validation_rule v where v.id = ?1)
               or p.output_validation_rule_name = (select v.name from validation_rule v where v.id = ?1)
            """, nativeQuery = true)
    Page<Usage> findUsagesById(long id, Pageable pageable);

    /**
     * Same usages, limited to resources reached through the user's roles. The union removes
     * duplicate rows, so two matching roles on one resource give one row.
     */
    @Query(value = """
            select tr.id          as id,
                   tr.name        as name,
                   'TRIGGER_REST' as type
            from trigger_validation_rule tvr
                     inner join trigger_rest tr on tvr.trigger_id = tr.id
                     join resource_role rr on tr.id = rr.resource_id and rr.resource_type = 'TRIGGER_REST'
                     join role r on r.id = rr.role_id
                     join user_role ur on r.id = ur.role_id
            where tvr.validation_rule_name = (select v.name from validation_rule v where v.id = ?1)
              and ur.user_id = ?2
            union
            select vr.id             as id,
                   vr.name           as name,
                   'VALIDATION_RULE' as type
            from validation_rule vr
                     join resource_role rr on vr.id = rr.resource_id and rr.resource_type = 'VALIDATION_RULE'
                     join role r on r.id = rr.role_id
                     join user_role ur on r.id = ur.role_id
            where (select v.name from validation_rule v where v.id = ?1) = any (vr."includes")
              and ur.user_id = ?2
            union
            select p.id      as id,
                   p.name    as name,
                   'PROCESS' as type
            from process p
                     join resource_role rr on p.id = rr.resource_id and rr.resource_type = 'PROCESS'
                     join role r on r.id = rr.role_id
                     join user_role ur on r.id = ur.role_id
            where ur.user_id = ?2
                and (p.input_validation_rule_name = (select v.name from validation_rule v where v.id = ?1)
               or p.output_validation_rule_name = (select v.name from validation_rule v where v.id = ?1))
            """, nativeQuery = true)
    Page<Usage> findUsagesByIdAndUserId(long id, long userId, Pageable pageable);

    /**
     * Matches the 'VALIDATION_RULE' resource_type string that the role joins in
     * findUsagesByIdAndUserId filter on.
     */
    @Override
    default ResourceType getType() {
        return ResourceType.VALIDATION_RULE;
    }

}

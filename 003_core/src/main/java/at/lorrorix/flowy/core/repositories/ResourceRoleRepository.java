/*
 * Links between roles and resources of any kind, stored as a resource id plus a ResourceType, with
 * lookups and deletes from both sides. findResourcesByRoleId resolves resource names across every
 * resource table in one native query.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.ResourceIdNameProj;
import at.lorrorix.flowy.core.repositories.custom.CustomResourceRoleRepository;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Query;

public interface ResourceRoleRepository extends BaseRepository<ResourceRoleEntity>, CustomResourceRoleRepository {

    /**
     * All role links of one resource; the type is required because the id alone does not tell
     * which resource table it refers to.
     */
    List<ResourceRoleEntity> findByResourceIdAndResourceType(final long resourceId, final ResourceType resourceType);

    /**
     * Derived delete: Spring Data loads the matching links and removes them one by one, so the
     * caller must provide a write transaction.
     */
    void deleteByResourceIdAndResourceType(final long resourceId, final ResourceType resourceType);

    /**
     * Drops every resource link of the given role.
     */
    void deleteByRoleId(final long roleId);

    /**
     * Batch form of the lookup above, for several resource ids of one type.
     */
    List<ResourceRoleEntity> findByResourceIdInAndResourceType(final Set<Long> resourceId, final ResourceType resourceType);

    /**
     * Each resource table is joined only on rows of its own type, so at most one join matches per
     * link and coalesce returns that table's name. For example, a row with resource_type 'SETTING'
     * and resource_id 7 takes the name of setting 7. Links whose resource row is gone, or whose
     * type has no join here, get a null name and are dropped by the final condition. The aliases
     * id, type and name feed ResourceIdNameProj.
     */
    @Query(value = """
            select rr.resource_id as id, rr.resource_type as type,
                   coalesce(tr.name, tc.name, tm.name, teh.name, vr.name, ttr.name, tte.name, s.name, pc.name, pr.name,
                    pl.name, m.name, e.name, l.name, sr.name) as name
            from resource_role rr
                     left join trigger_rest tr on rr.resource_id = tr.id and rr.resource_type = 'TRIGGER_REST'
                     left join trigger_cron tc on rr.resource_id = tc.id and rr.resource_type = 'TRIGGER_CRON'
                     left join trigger_messaging tm on rr.resource_id = tm.id and rr.resource_type = 'TRIGGER_MESSAGING'
                     left join trigger_event_handler teh on rr.resource_id = teh.id and rr.resource_type = 'TRIGGER_EVENT_HANDLER'
                     left join validation_rule vr on rr.resource_id = vr.id and rr.resource_type = 'VALIDATION_RULE'
                     left join text_translation ttr on rr.resource_id = ttr.id and rr.resource_type = 'GLOBAL_TRANSLATION'
                     left join text_template tte on rr.resource_id = tte.id and rr.resource_type = 'TEXT_TEMPLATE'
                     left join setting s on rr.resource_id = s.id and rr.resource_type = 'SETTING'
                     left join process_credential pc on rr.resource_id = pc.id and rr.resource_type = 'PROCESS_CREDENTIAL'
                     left join process pr on rr.resource_id = pr.id and rr.resource_type = 'PROCESS'
                     left join plugin pl on rr.resource_id = pl.id and rr.resource_type = 'PLUGIN'
                     left join module m on rr.resource_id = m.id and rr.resource_type = 'MODULE'
                     left join entity e on rr.resource_id = e.id and rr.resource_type = 'ENTITY'
                     left join library l on rr.resource_id = l.id and rr.resource_type = 'LIBRARY'
                     left join static_resource sr on rr.resource_id = sr.id and rr.resource_type = 'STATIC_RESOURCE'
            where role_id = ?1
            and coalesce(tr.name, tc.name, tm.name, teh.name, vr.name, ttr.name, tte.name, s.name, pc.name, pr.name,
             pl.name, m.name, e.name, l.name, sr.name) is not null
            """,
            nativeQuery = true)
    List<ResourceIdNameProj> findResourcesByRoleId(final long roleId);

    /**
     * True only when this exact role, resource id and type link exists.
     */
    boolean existsByRoleIdAndResourceIdAndResourceType(
            final long roleId, final long resourceId, final ResourceType resourceType
    );
}

/*
 * Module queries that find modules through the resources they reference, plus upkeep of credential
 * links. Modules list their resources in a JSONB resources column as objects with a name and a
 * type. Both native queries match against that column with PostgreSQL jsonb containment (@>). The
 * repository also reports MODULE as its resource type.
 */
package at.lorrorix.flowy.core.repositories;

import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.projections.IdProj;
import at.lorrorix.flowy.core.repositories.custom.CustomModuleRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ModuleRepository extends ResourceRepository<ModuleEntity>, CustomModuleRepository {

    /**
     * Lists each module that references at least one active, GDPR-relevant resource of the seven
     * joined kinds. Each left join builds a one-element array such as [{"name": "orders", "type":
     * "PROCESS"}] and tests whether the module's resources contain it. The where clause keeps
     * modules with at least one hit, and distinct removes the duplicate rows that several matching
     * joins produce.
     */
    @Query(value = """
            select distinct m.id, m.name
            from module m
                     left join process p on m.resources @> cast(json_build_array(json_build_object('name', p.name, 'type', 'PROCESS')) as jsonb)
                and p.status = 'ACTIVE' and p.is_gdpr_relevant
                     left join process_credential pc on m.resources @> cast(json_build_array(json_build_object('name', pc.name, 'type', 'PROCESS_CREDENTIAL')) as jsonb)
                and pc.status = 'ACTIVE' and pc.is_gdpr_relevant
                     left join trigger_cron tc on m.resources @> cast(json_build_array(json_build_object('name', tc.name, 'type', 'TRIGGER_CRON')) as jsonb)
                and tc.status = 'ACTIVE' and tc.is_gdpr_relevant
                     left join trigger_rest tr on m.resources @> cast(json_build_array(json_build_object('name', tr.name, 'type', 'TRIGGER_REST')) as jsonb)
                and tr.status = 'ACTIVE' and tr.is_gdpr_relevant
                     left join trigger_messaging tm on m.resources @> cast(json_build_array(json_build_object('name', tm.name, 'type', 'TRIGGER_MESSAGING')) as jsonb)
                and tm.status = 'ACTIVE' and tm.is_gdpr_relevant
                     left join library l on m.resources @> cast(json_build_array(json_build_object('name', l.name, 'type', 'LIBRARY')) as jsonb)
                and l.status = 'ACTIVE' and l.is_gdpr_relevant
                     left join entity e on m.resources @> cast(json_build_array(json_build_object('name', e.name, 'type', 'ENTITY')) as jsonb)
                and e.status = 'ACTIVE' and e.is_gdpr_relevant
            where p.id is not null
               or pc.id is not null
               or tr.id is not null
               or tc.id is not null
               or tm.id is not null
               or l.id is not null
               or e.id is not null
            order by m.id
            """, nativeQuery = true)
    List<IdNameProj> findGdprRelevantModules();

    /**
     * The argument is cast to jsonb, so it must be JSON in the stored shape, for example
     * [{"name":"x","type":"LIBRARY"}]. A module matches only if its resources contain every
     * element given.
     */
    @Query(value = "select id, name from module where resources @> cast(?1 as jsonb)", nativeQuery = true)
    List<IdNameProj> findByResource(final String resource);

    @Override
    default ResourceType getType() {
        return ResourceType.MODULE;
    }

    /**
     * Derived query that returns only the id of the module with this name.
     */
    @Override
    Optional<IdProj> findIdByName(final String name);

    /**
     * Sets remoteId to null and bumps modifiedOn on every module loaded with this credential;
     * loadCredentialName itself is left unchanged.
     */
    @Modifying
    @Query("""
            update ModuleEntity
            set remoteId = null, modifiedOn = current_timestamp
            where loadCredentialName = ?1""")
    void clearCredential(final String loadCredentialName);

    /**
     * Ids and names of modules whose loadCredentialName equals the argument.
     */
    List<IdNameProj> findByLoadCredentialName(final String loadCredentialName);
}

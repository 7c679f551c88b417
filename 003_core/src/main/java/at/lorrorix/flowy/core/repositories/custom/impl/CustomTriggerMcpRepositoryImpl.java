/*
 * Queries and edits MCP triggers through native PostgreSQL and reads each trigger's tools column
 * as JSON, in which tools refer to processes by a processId field. One query lists the triggers
 * that reference a process as id, name and type rows. Another selects the active triggers usable
 * by an instance, and a bulk update clears a process reference from every tool that holds it.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.repositories.custom.CustomTriggerMcpRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class CustomTriggerMcpRepositoryImpl implements CustomTriggerMcpRepository {

    private final EntityManager entityManager;

    @Override
    @NotNull
    public List<ResourceIdName> findIdsByProcessId(final long processId) {
        // The long id is formatted straight into the jsonpath, and $.** searches every nesting
        // level, so a processId anywhere in the tools document matches. Every row is labelled
        // TRIGGER_MCP.
        String queryString = """
                select id as resourceId, name as resourceName, 'TRIGGER_MCP' as resourceType
                from trigger_mcp
                where jsonb_path_exists(tools::jsonb, '$.**.processId ? (@ == %s)')
                """.formatted(processId);
        // The named result-set mapping turns the three aliased columns into ResourceIdName
        // objects.
        return entityManager.createNativeQuery(queryString, "ResourceIdNameMapping").getResultList();
    }

    @Override
    @NotNull
    public List<TriggerMcpEntity> findActiveByInstanceIdAndNotInId(
            @NotNull final String instanceId, @NotNull final Set<?> ids) {
        // A trigger qualifies when it is linked to this instance or has no trigger_instance row at
        // all. At least one tool's processId must also refer to an existing process row; a tool
        // with a null processId finds no join partner.
        String sql = """
                select tm.*
                from trigger_mcp tm
                         left join trigger_instance ti on tm.id = ti.trigger_id
                where tm.status = 'ACTIVE'
                  and (ti.instance_id = :instanceId or ti.id is null)
                  and exists (
                      select 1
                      from jsonb_array_elements(tm.tools) as tool
                               join process p on p.id = (tool ->> 'processId')::bigint
                  )""" + (ids.isEmpty() ? "" : " and tm.id not in (:ids)");
        Query query = entityManager.createNativeQuery(sql, TriggerMcpEntity.class);
        // Both instanceId and ids are bound as named parameters.
        query.setParameter("instanceId", instanceId);
        // The clause and its binding go together: an empty set cannot form a valid not in list,
        // and binding a name absent from the query fails.
        if (!ids.isEmpty()) {
            query.setParameter("ids", ids);
        }
        return query.getResultList();
    }

    /**
     * Rewrites the tools document as text, turns every processId equal to the given id into null,
     * and casts the result back to jsonb. The pattern relies on jsonb text output writing one
     * space after each colon. Example for id 12: "processId": 12 becomes null. The jsonpath filter
     * keeps rows without that id from being rewritten.
     */
    @Override
    public void unsetProcess(long processId) {
        // the lookahead keeps ids that merely start with the same digits untouched
        String queryString = """
                update trigger_mcp
                set tools = regexp_replace(tools::text, '"processId": %1$s(?![0-9])', '"processId": null', 'g')::jsonb
                where jsonb_path_exists(tools::jsonb, '$.**.processId ? (@ == %1$s)')
                """.formatted(processId);
        // Bulk native update: trigger entities already loaded keep their old tools until they are
        // reloaded.
        entityManager.createNativeQuery(queryString).executeUpdate();
    }

}

/*
 * Collects the processes that active triggers refer to, using one native PostgreSQL query with a
 * branch for each of the cron, REST, messaging, event-handler and MCP trigger tables. Event
 * handlers appear in two branches: once for the process owning the handler and once for each
 * process it listens to. MCP triggers keep their tools as a JSON array, so the last branch matches
 * a process when any tool's processId equals its id. The branches are joined by union all and the
 * rows are gathered into a set.
 */
package at.lorrorix.flowy.core.repositories.custom.impl;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.repositories.custom.CustomCoreProcessRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class CustomCoreProcessRepositoryImpl implements CustomCoreProcessRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Set<ProcessEntity> findActiveFromMcpTriggersNotInProcesses(@NotNull final Set<?> ids) {
        // jsonb_build_object hands each process id to the jsonpath as the variable $pid, so the id
        // is compared as a JSON number instead of being spliced into the path text. The optional
        // not in clause is appended after the closing parenthesis of exists, so it becomes part of
        // the where of this last, MCP branch only.
        String sql = """
                select p.*
                from process p
                         left join trigger_cron tc on tc.process_id = p.id
                where tc.status = 'ACTIVE'
                union all
                select p.*
                from process p
                         left join trigger_rest tr on tr.process_id = p.id
                where tr.status = 'ACTIVE'
                union all
                select p.*
                from process p
                         left join trigger_messaging tm on tm.process_id = p.id
                where tm.status = 'ACTIVE'
                union all
                select p.*
                from process p
                         left join trigger_event_handler teh on teh.process_id = p.id
                         join trigger_event_handler_listen_process tehlp on teh.id = tehlp.trigger_event_handler_id
                where teh.status = 'ACTIVE'
                union all
                select p.*
                from process p
                         join trigger_event_handler_listen_process tehlp on p.id = tehlp.listen_process_id
                         join trigger_event_handler teh on teh.id = tehlp.trigger_event_handler_id
                where teh.status = 'ACTIVE'
                union all
                select p.*
                from process p
                where exists (
                    select 1
                    from trigger_mcp tmcp
                    where tmcp.status = 'ACTIVE'
                    and jsonb_path_exists(tmcp.tools, '$[*] ? (@.processId == $pid)', jsonb_build_object('pid', p.id))
                )""" + (ids.isEmpty() ? "" : " and p.id not in (:ids)");
        Query query = entityManager.createNativeQuery(sql, ProcessEntity.class);
        // The clause and its binding are added only together: an empty set cannot form a valid not
        // in list, and JPA rejects binding a parameter name that the query text does not contain.
        if (!ids.isEmpty()) {
            query.setParameter("ids", ids);
        }
        // union all can return a process more than once; within one persistence context the same
        // row maps to the same managed entity, so repeats collapse into one element of the set.
        return new HashSet<>(query.getResultList());
    }

}

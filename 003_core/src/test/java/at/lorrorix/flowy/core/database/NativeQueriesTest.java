/*
 * Runs core's repository queries against the real PostgreSQL schema set up by CoreDatabaseTest.
 * Each test seeds rows through repositories or JdbcTemplate and flushes so plain SQL can see them.
 * It then calls one query family and checks the outcome through the returned projections or a
 * direct SQL read. createProcess saves a fresh process before every test, and most seeded rows
 * point at it. Rows from the seed scripts, such as the system roles and the Administrator user,
 * are present too, so assertions on whole result sets assume those seeds add nothing that matches.
 */
package at.lorrorix.flowy.core.database;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.entities.EventEntity;
import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.ResourceRoleEntity;
import at.lorrorix.flowy.core.entities.TriggerMcpEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.entities.TriggerValidationRuleEntity;
import at.lorrorix.flowy.core.entities.ValidationRuleEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.enums.TriggerValidationType;
import at.lorrorix.flowy.core.models.ResourceIdName;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.StorageValueWrapper;
import at.lorrorix.flowy.core.projections.IdNameProj;
import at.lorrorix.flowy.core.repositories.CacheFileRepository;
import at.lorrorix.flowy.core.repositories.EventRepository;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.ProcessDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.ResourceRoleRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.repositories.TriggerDailyExecutionRepository;
import at.lorrorix.flowy.core.repositories.TriggerMcpRepository;
import at.lorrorix.flowy.core.repositories.TriggerRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;
import at.lorrorix.flowy.core.repositories.TriggerValidationRuleRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;
import at.lorrorix.flowy.core.repositories.ValidationRuleRepository;
import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;

import jakarta.persistence.EntityManager;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs each native query of core's repositories once against the schema (rolled back after each
 * test).
 */
class NativeQueriesTest extends CoreDatabaseTest {

    /**
     * JdbcTemplate and native SQL go straight to the database, so entities saved through
     * repositories are flushed with this before such reads.
     */
    @Autowired
    private EntityManager entityManager;
    /**
     * Shares the test's transaction, so its inserts are rolled back with the rest and are visible
     * to repository queries.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private ProcessRepository processRepository;
    @Autowired
    private CacheFileRepository cacheFileRepository;
    @Autowired
    private ModuleRepository moduleRepository;
    @Autowired
    private ProcessDailyExecutionRepository processDailyExecutionRepository;
    @Autowired
    private ResourceRoleRepository resourceRoleRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private TriggerDailyExecutionRepository triggerDailyExecutionRepository;
    @Autowired
    private TriggerRestRepository triggerRestRepository;
    @Autowired
    private TriggerValidationRuleRepository triggerValidationRuleRepository;
    @Autowired
    private ValidationRuleRepository validationRuleRepository;
    @Autowired
    private UserRoleRepository userRoleRepository;
    @Autowired
    private TriggerMcpRepository triggerMcpRepository;
    @Autowired
    private EventRepository eventRepository;
    @Autowired
    private TriggerRepository triggerRepository;

    /**
     * Recreated for each test by createProcess.
     */
    private ProcessEntity process;

    @BeforeEach
    void createProcess() {
        process = new ProcessEntity();
        process.setName("native-query-process");
        process.setIsGdprRelevant(true);
        processRepository.save(process);
        // Flushed at once so the process row exists before JDBC inserts reference its id.
        entityManager.flush();
    }

    @Test
    void cacheFileCleanUp() {
        // A 1000 ms TTL: 'old', one hour back, exceeds it by far, while 'new' is within it, so
        // cleanUp at the current time should delete only 'old'. PostgreSQL's now() is the
        // transaction start, so 'new' stays inside the TTL only while the test runs in under a
        // second.
        process.setLogsTtlInMSec(1000L);
        // Plain SQL sets created_on directly, which lets one row be made an hour old.
        jdbcTemplate.update("insert into cache_file (name, created_on, process_id) values ('old', now() - interval '1 hour', ?), ('new', now(), ?)",
                process.getId(), process.getId());

        cacheFileRepository.cleanUp(OffsetDateTime.now());

        // containsExactly also assumes no other cache_file rows exist.
        assertThat(jdbcTemplate.queryForList("select name from cache_file", String.class)).containsExactly("new");
    }

    @Test
    void moduleQueries() {
        final var module = new ModuleEntity();
        module.setName("native-query-module");
        // List.of is immutable, so it is copied into an ArrayList that can be changed later.
        module.setResources(new ArrayList<>(List.of(new ResourceName(process.getName(), ResourceType.PROCESS))));
        moduleRepository.save(module);
        entityManager.flush();

        assertThat(moduleRepository.findGdprRelevantModules()).extracting(IdNameProj::getName).containsExactly(module.getName());
        // The argument is JSON array text of name and type pairs; it must name the process and
        // type exactly as they were saved.
        assertThat(moduleRepository.findByResource("[{\"name\": \"native-query-process\", \"type\": \"PROCESS\"}]"))
                .extracting(IdNameProj::getId).containsExactly(module.getId());

        // A bulk rename inside the stored JSON. It is checked with plain SQL because the loaded
        // module entity may still hold the old name.
        moduleRepository.updateResourceNames(process.getName(), "renamed-process", ResourceType.PROCESS);

        // resources->0->>'name' reads the name of the first resource as text.
        assertThat(jdbcTemplate.queryForObject("select resources->0->>'name' from module where id = ?", String.class, module.getId()))
                .isEqualTo("renamed-process");
    }

    @Test
    void dailyExecutionCountsAddUp() {
        final var trigger = restTrigger();

        // Each call adds one: two calls end at 2 for the process and one call ends at 1 for the
        // trigger.
        processDailyExecutionRepository.increaseCount(process.getId());
        processDailyExecutionRepository.increaseCount(process.getId());
        triggerDailyExecutionRepository.increaseCount(trigger.getId());

        assertThat(jdbcTemplate.queryForObject("select count from process_daily_execution where process_id = ?", Long.class, process.getId())).isEqualTo(2);
        assertThat(jdbcTemplate.queryForObject("select count from trigger_daily_execution where trigger_id = ?", Long.class, trigger.getId())).isEqualTo(1);
    }

    @Test
    void resourcesOfARole() {
        // PROCESS_CREATOR comes from the seed data.
        final var role = roleRepository.findByName(SystemRole.PROCESS_CREATOR.name()).orElseThrow();
        final var resourceRole = new ResourceRoleEntity();
        resourceRole.setRole(role);
        resourceRole.setResourceId(process.getId());
        resourceRole.setResourceType(ResourceType.PROCESS);
        resourceRole.setPermissionType(PermissionType.EDIT);
        resourceRoleRepository.save(resourceRole);
        entityManager.flush();

        // singleElement assumes the seeded role has no resources of its own. The query turns the
        // stored process id into its name and returns the type as text.
        assertThat(resourceRoleRepository.findResourcesByRoleId(role.getId()))
                .singleElement()
                .satisfies(resource -> {
                    assertThat(resource.getName()).isEqualTo(process.getName());
                    assertThat(resource.getType()).isEqualTo("PROCESS");
                });
    }

    @Test
    void storageUpsertKeepsOneRowPerKey() {
        // An hour ahead, well clear of the test's run time.
        final var expireOn = OffsetDateTime.now().plusHours(1);

        storageRepository.upsert("key", new StorageValueWrapper("first"), expireOn, process.getId());
        // Storing the same key for the same process again replaces the value instead of adding a
        // row.
        storageRepository.upsert("key", new StorageValueWrapper("second"), expireOn, process.getId());

        assertThat(jdbcTemplate.queryForObject("select count(*) from storage where process_id = ?", Long.class, process.getId())).isEqualTo(1);
        assertThat(storageRepository.findByKeyAndProcessId("key", process.getId()).orElseThrow().getValueWrapper().getValue())
                .isEqualTo("second");
    }

    @Test
    void restTriggerAndValidationRuleQueries() {
        final var trigger = restTrigger();
        final var validationRule = new ValidationRuleEntity();
        validationRule.setName("native-query-rule");
        validationRuleRepository.save(validationRule);
        final var triggerValidationRule = new TriggerValidationRuleEntity();
        triggerValidationRule.setTrigger(trigger);
        triggerValidationRule.setType(TriggerValidationType.BODY);
        // The rule is linked by name, not by id.
        triggerValidationRule.setValidationRuleName(validationRule.getName());
        triggerValidationRuleRepository.save(triggerValidationRule);
        entityManager.flush();

        // The first argument is a regular expression matched against stored URLs; '^/native/.*$'
        // covers the trigger's '/native/query'.
        assertThat(triggerRestRepository.findByUrlRegexAndMethod("^/native/.*$", "POST"))
                .extracting(IdNameProj::getId).containsExactly(trigger.getId());
        // Returns the linked rules with their names.
        assertThat(triggerValidationRuleRepository.findValidationRulesByTriggerId(trigger.getId()))
                .extracting(IdNameProj::getName).containsExactly(validationRule.getName());
    }

    @Test
    void triggersOfAProcessOverAllKinds() {
        final var trigger = restTrigger();

        // The result carries the trigger kind as text, here TRIGGER_REST for a REST trigger.
        assertThat(triggerRepository.findIdsByProcessId(process.getId()))
                .singleElement()
                .satisfies(found -> {
                    assertThat(found.getId()).isEqualTo(trigger.getId());
                    assertThat(found.getType()).isEqualTo("TRIGGER_REST");
                });

        // After unsetProcess the REST trigger no longer points at the process, so the same lookup
        // comes back empty.
        triggerRepository.unsetProcess(process.getId());

        assertThat(triggerRepository.findIdsByProcessId(process.getId())).isEmpty();
    }

    @Test
    void processesByStepText() {
        // Steps are written as JSON text through SQL so the search below has a known value to
        // find.
        jdbcTemplate.update("update process set steps = '{\"steps\": [{\"processName\": \"called\"}]}' where id = ?", process.getId());

        // The search string repeats the stored spacing exactly.
        assertThat(processRepository.findIdNameByStepsContaining("\"processName\": \"called\""))
                .extracting(IdNameProj::getId).containsExactly(process.getId());
    }

    @Test
    void usersOfARole() {
        final var superUser = roleRepository.findByName(SystemRole.SUPER_USER.name()).orElseThrow();

        // Uses contains rather than containsExactly, since other seeded users may hold the role
        // too.
        assertThat(userRoleRepository.findUsersByRoleId(superUser.getId())).extracting(IdNameProj::getName).contains("Administrator");
    }

    @Test
    void mcpTriggerQueries() {
        final var trigger = new TriggerMcpEntity();
        trigger.setName("native-query-mcp");
        trigger.setUrl("/mcp/native");
        // The process is reachable only through the tool's processId.
        trigger.setTools(new ArrayList<>(List.of(new TriggerMcpTool("tool", "a tool", process.getId()))));
        triggerMcpRepository.save(trigger);
        entityManager.flush();

        assertThat(triggerMcpRepository.findIdsByProcessId(process.getId()))
                .extracting(ResourceIdName::getResourceId).containsExactly(trigger.getId());
        // An empty exclusion set returns the trigger, and listing its id excludes it, so the query
        // also works with an empty set.
        assertThat(triggerMcpRepository.findActiveByInstanceIdAndNotInId("instance", Set.of()))
                .extracting(TriggerMcpEntity::getId).containsExactly(trigger.getId());
        assertThat(triggerMcpRepository.findActiveByInstanceIdAndNotInId("instance", Set.of(trigger.getId()))).isEmpty();
        // Likewise for processes referenced from MCP tools: found with an empty exclusion set,
        // absent once their id is excluded.
        assertThat(processRepository.findActiveFromMcpTriggersNotInProcesses(Set.of()))
                .extracting(ProcessEntity::getId).containsExactly(process.getId());
        assertThat(processRepository.findActiveFromMcpTriggersNotInProcesses(Set.of(process.getId()))).isEmpty();

        triggerMcpRepository.unsetProcess(process.getId());

        // ->> gives SQL null both for a JSON null and for a missing key, so either result of
        // unsetProcess passes.
        assertThat(jdbcTemplate.queryForObject("select tools->0->>'processId' from trigger_mcp where id = ?", String.class, trigger.getId()))
                .isNull();
    }

    @Test
    void currentCronEventsAreCountedFromTheJsonInput() {
        final var event = new EventEntity();
        event.setTriggerId(7L);
        event.setStatus(EventStatus.NEW);
        // The query reads triggerCondition and triggerTime out of the event's JSON input.
        event.setInput(Map.of("triggerCondition", "0 * * * * *", "triggerTime", "2024-01-01T00:00"));
        eventRepository.save(event);
        entityManager.flush();

        assertThat(eventRepository.countCurrentEvents(7L, "0 * * * * *", "2024-01-01T00:00")).isEqualTo(1);
        // The same trigger and condition with another time counts zero, so the time is part of the
        // match.
        assertThat(eventRepository.countCurrentEvents(7L, "0 * * * * *", "2024-01-02T00:00")).isZero();
    }

    /**
     * Flushes before returning so native queries and JDBC reads find the trigger; several tests
     * build on it.
     */
    private TriggerRestEntity restTrigger() {
        final var trigger = new TriggerRestEntity();
        trigger.setName("native-query-rest");
        trigger.setUrl("/native/query");
        trigger.setMethod(RequestMethodType.POST);
        trigger.setStatus(ActiveStatus.ACTIVE);
        trigger.setProcess(process);
        triggerRestRepository.save(trigger);
        entityManager.flush();
        return trigger;
    }
}

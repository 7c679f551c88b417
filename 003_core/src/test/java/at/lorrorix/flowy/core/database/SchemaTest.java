/*
 * Checks that the database scripts and the core entity mappings agree, using the Spring context
 * and database that the base class provides. The tests check five things. Every JPA entity under
 * the core package must be mapped. Rerunning the schema and data scripts must change no row counts
 * and keep a changed admin password. The seed must hold the system roles, a working first account,
 * settings that pass Bean Validation and a row for each locked internal job. REST and cron
 * triggers must be rows of the one trigger table that plain SQL can query.
 */
package at.lorrorix.flowy.core.database;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.entities.ProcessEntity;
import at.lorrorix.flowy.core.entities.TriggerCronEntity;
import at.lorrorix.flowy.core.entities.TriggerRestEntity;
import at.lorrorix.flowy.core.enums.GlobalSettingType;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.enums.RequestMethodType;
import at.lorrorix.flowy.core.enums.SettingType;
import at.lorrorix.flowy.core.enums.SystemRole;
import at.lorrorix.flowy.core.globalsettings.models.FrontendGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.models.ProcessingGlobalSettingValues;
import at.lorrorix.flowy.core.globalsettings.repositories.GlobalSettingRepository;
import at.lorrorix.flowy.core.models.settings.InstanceProcessingSetting;
import at.lorrorix.flowy.core.repositories.InternalJobRepository;
import at.lorrorix.flowy.core.repositories.ProcessRepository;
import at.lorrorix.flowy.core.repositories.RoleRepository;
import at.lorrorix.flowy.core.repositories.SettingRepository;
import at.lorrorix.flowy.core.repositories.TriggerCronRepository;
import at.lorrorix.flowy.core.repositories.TriggerRepository;
import at.lorrorix.flowy.core.repositories.TriggerRestRepository;
import at.lorrorix.flowy.core.repositories.UserRepository;
import at.lorrorix.flowy.core.repositories.UserRoleRepository;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.validation.Validation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The context starting at all means the scripts ran on an empty database and Hibernate validated
 * every mapped entity against the result (ddl-auto validate).
 */
class SchemaTest extends CoreDatabaseTest {

    @Autowired
    private EntityManager entityManager;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserRoleRepository userRoleRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private GlobalSettingRepository globalSettingRepository;
    @Autowired
    private InternalJobRepository internalJobRepository;
    @Autowired
    private SettingRepository settingRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ProcessRepository processRepository;
    @Autowired
    private TriggerRestRepository triggerRestRepository;
    @Autowired
    private TriggerCronRepository triggerCronRepository;
    @Autowired
    private TriggerRepository triggerRepository;

    @Test
    void everyEntityOfCoreIsValidatedAgainstTheSchema() {
        // Passing false turns off the default stereotype filters, so only the Entity filter added
        // next decides which classes are found.
        final var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        // The scan reads classes on the classpath without loading them as beans. The result is the
        // set of fully qualified names of every class annotated with Entity under the package.
        final var entityClasses = scanner.findCandidateComponents("at.lorrorix.flowy.core").stream()
                .map(beanDefinition -> beanDefinition.getBeanClassName())
                .collect(Collectors.toSet());
        // These are the names of the entity types Hibernate actually mapped when the context
        // started.
        final var mappedClasses = entityManager.getMetamodel().getEntities().stream()
                .map(entityType -> entityType.getJavaType().getName())
                .collect(Collectors.toSet());

        // containsAll and not isEqualTo, so the metamodel may hold more entities than the scan
        // finds. A core entity that Hibernate did not map fails the test.
        assertThat(mappedClasses).containsAll(entityClasses);
    }

    @Test
    void scriptsLeaveAnExistingDatabaseAsItIs() {
        // The tables the seed writes into. Their row counts are taken before and after rerunning
        // the scripts.
        final var tables = List.of("role", "flowy_user", "user_role", "global_setting", "setting", "environment_name", "internal_job", "text_template");
        // Maps each table name to its current row count through count, for example role mapped to
        // the number of seeded roles.
        final var before = tables.stream().collect(Collectors.toMap(t -> t, this::count));
        // the admin changes its password; a second start must not reset it
        jdbcTemplate.update("update flowy_user set password = 'changed' where email = 'admin@flowy.local'");

        // Runs schema.sql and then data.sql again, in that order, on the already populated
        // database. A failing statement makes execute throw and fails the test.
        new ResourceDatabasePopulator(new ClassPathResource("db/schema.sql"), new ClassPathResource("db/data.sql"))
                .execute(dataSource);

        // Map equality needs the same count for every one of the eight tables, so a seed row
        // inserted a second time in any of them fails here.
        assertThat(tables.stream().collect(Collectors.toMap(t -> t, this::count))).isEqualTo(before);
        assertThat(userRepository.findByEmail("admin@flowy.local").orElseThrow().getPassword()).isEqualTo("changed");
    }

    @Test
    void seedHasASystemRoleForEachSystemRole() {
        // The set of names of all SystemRole constants.
        final var names = Arrays.stream(SystemRole.values()).map(Enum::name).collect(Collectors.toSet());

        final var roles = roleRepository.findByNameIn(names);

        // hasSize against the name set means each constant has exactly one role row, and every one
        // of those rows must be flagged as a system role.
        assertThat(roles).hasSize(names.size()).allMatch(role -> role.getIsSystem());
        // Among the system roles, exactly AUTHENTICATED and UNAUTHENTICATED are not assignable to
        // users. Every other system role must be assignable.
        assertThat(roles).filteredOn(role -> !role.getIsAssignableToUser())
                .extracting(role -> role.getName())
                .containsExactlyInAnyOrder(SystemRole.AUTHENTICATED.name(), SystemRole.UNAUTHENTICATED.name());
    }

    @Test
    void firstAccountLogsInWithTheReadmePasswordAsSuperUser() {
        // orElseThrow fails the test if the seeded first account is missing.
        final var user = userRepository.findByEmail("admin@flowy.local").orElseThrow();

        // The encoder compares the known plain password with the stored hash, so the seed must
        // hold a hash this encoder accepts.
        assertThat(passwordEncoder.matches("flowy-admin-1", user.getPassword())).isTrue();
        // The account must not start out locked: its failed attempts must be below the allowed
        // attempts.
        assertThat(user.getFailedLoginAttempts()).isLessThan(user.getAllowedLoginAttempts());
        assertThat(userRoleRepository.existsByUserIdAndRoleName(user.getId(), SystemRole.SUPER_USER.name())).isTrue();
    }

    @Test
    void seededSettingsAreValidSettingValues() {
        // The default Bean Validation factory from the provider on the classpath. It checks the
        // constraint annotations of the value classes.
        final var validator = Validation.buildDefaultValidatorFactory().getValidator();
        // The global setting values are stored as a plain map and only become typed through
        // convertValue below.
        final Map<String, Object> processing = globalSettingRepository.findByType(GlobalSettingType.PROCESSING).orElseThrow().getValues();
        final Map<String, Object> frontend = globalSettingRepository.findByType(GlobalSettingType.FRONTEND).orElseThrow().getValues();

        // Converting the seeded map into the typed class makes the seed pass through the same
        // Jackson mapping as the typed values.
        final var processingValues = objectMapper.convertValue(processing, ProcessingGlobalSettingValues.class);
        final var frontendValues = objectMapper.convertValue(frontend, FrontendGlobalSettingValues.class);

        // An empty violation set means the seeded values meet every constraint.
        assertThat(validator.validate(processingValues)).isEmpty();
        assertThat(validator.validate(frontendValues)).isEmpty();
        // For the ADMIN global setting only its existence is checked, not its values.
        assertThat(globalSettingRepository.findByType(GlobalSettingType.ADMIN)).isPresent();
        final var defaultProcessing = settingRepository.findByNameAndType("DEFAULT PROCESSING", SettingType.INSTANCE_PROCESSING).orElseThrow();
        assertThat(validator.validate(objectMapper.convertValue(defaultProcessing.getValues(), InstanceProcessingSetting.class))).isEmpty();
        assertThat(settingRepository.findByNameAndType("DEFAULT ADMIN", SettingType.INSTANCE_ADMIN)).isPresent();
        // the jobs that run with a lock need their row; InternalJobManager does not create it
        Arrays.stream(InternalJobType.values()).filter(InternalJobType::isWithLock)
                .forEach(type -> assertThat(internalJobRepository.findWithLockByType(type)).as(type.name()).isPresent());
    }

    @Test
    void triggerKindsShareTheTriggerTableAndItsIds() {
        // Saves a process and then one REST and one cron trigger pointing at it, each through its
        // own repository.
        final var process = new ProcessEntity();
        process.setName("schema-test-process");
        processRepository.save(process);
        final var rest = new TriggerRestEntity();
        rest.setName("schema-test-rest");
        rest.setUrl("/schema-test");
        rest.setMethod(RequestMethodType.GET);
        rest.setProcess(process);
        triggerRestRepository.save(rest);
        final var cron = new TriggerCronEntity();
        cron.setName("schema-test-cron");
        cron.setProcess(process);
        triggerCronRepository.save(cron);
        // Flush writes any pending inserts to the database, so the plain SQL queries below can see
        // the rows.
        entityManager.flush();

        // Different ids for the two kinds show that their ids do not collide.
        assertThat(rest.getId()).isNotEqualTo(cron.getId());
        // The repository of the common trigger type finds the REST trigger by name and returns the
        // same id.
        assertThat(triggerRepository.findIdByName("schema-test-rest")).isEqualTo(rest.getId());
        // In PostgreSQL, tableoid::regclass names the table a row physically lives in. A cron row
        // read through the parent trigger table therefore reports trigger_cron, and upper makes
        // the comparison independent of case.
        assertThat(jdbcTemplate.queryForObject("select upper(tableoid::regclass::text) from trigger where id = ?", String.class, cron.getId()))
                .isEqualTo("TRIGGER_CRON");
        // admin's trigger queries read the process of any kind from trigger
        assertThat(jdbcTemplate.queryForObject("select process_id from trigger where id = ?", Long.class, rest.getId()))
                .isEqualTo(process.getId());
    }

    /**
     * The table name is placed straight into the SQL, so it must come from the fixed list above.
     * The Long result is unboxed to long.
     */
    private long count(final String table) {
        return jdbcTemplate.queryForObject("select count(*) from " + table, Long.class);
    }
}

package at.lorrorix.flowy.core.database;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Runs against a PostgreSQL database of its own, created empty for each test run: flowy_core_test
 * on 127.0.0.1:5432, user postgres (FLOWY_TEST_DB_NAME, FLOWY_DB_HOST, FLOWY_DB_PORT, FLOWY_DB_USER
 * and FLOWY_DB_PASSWORD change that). The settings are those the services import
 * (flowy-core.properties), so the context applies the schema and seed scripts and Hibernate
 * validates the entities against them, as at a service start.
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@ContextConfiguration(classes = CoreDatabaseTestConfig.class)
@TestPropertySource(locations = "classpath:flowy-core.properties")
abstract class CoreDatabaseTest {

    private static String url;

    @DynamicPropertySource
    static void database(final DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", CoreDatabaseTest::createDatabase);
    }

    private static synchronized String createDatabase() {
        if (url == null) {
            final var server = "jdbc:postgresql://%s:%s/".formatted(env("FLOWY_DB_HOST", "127.0.0.1"), env("FLOWY_DB_PORT", "5432"));
            final var name = env("FLOWY_TEST_DB_NAME", "flowy_core_test");
            try (var connection = DriverManager.getConnection(server + "postgres", env("FLOWY_DB_USER", "postgres"), env("FLOWY_DB_PASSWORD", ""));
                 var statement = connection.createStatement()) {
                statement.execute("drop database if exists \"%s\" with (force)".formatted(name));
                statement.execute("create database \"%s\"".formatted(name));
            } catch (final SQLException exception) {
                throw new IllegalStateException("Could not create the test database " + name, exception);
            }
            url = server + name;
        }
        return url;
    }

    private static String env(final String name, final String defaultValue) {
        final var value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }
}

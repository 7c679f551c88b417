/*
 * Tests entity endpoints against a throwaway PostgreSQL database. Each test recreates the scratch
 * database and registers a JDBC credential on it, so entities act there rather than on the main
 * database. It then drives the admin API and checks the real schema through a second template on
 * the scratch database. The first test takes one entity through its whole life, and each step
 * relies on the state the previous one left. The second test builds an entity from a table made by
 * hand.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Entities on a JDBC credential's database (a scratch PostgreSQL database of this test): CRUD,
 * persistence validate / generate / update / delete, entities from existing tables and the
 * generated system resources.
 */
class EntityJobsTest extends AdminJobsTest {

    /**
     * The name is fixed and scratchCredential drops and recreates this database, so tests running
     * at the same time would drop each other's tables.
     */
    private static final String SCRATCH_DB = "flowy_admin_test_entities";

    /**
     * Swaps the last path segment of the main connection's URL for the given name. For example,
     * ".../5432/flowy" becomes ".../5432/flowy_admin_test_entities". The database name must be the
     * last segment of that URL.
     */
    private String jdbcUrl(final String database) {
        final String url = jdbc.execute((java.sql.Connection c) -> c.getMetaData().getURL());
        return url.substring(0, url.lastIndexOf('/') + 1) + database;
    }

    /** Creates the scratch database anew and a JDBC credential on it; returns the credential id and a template on it. */
    private long scratchCredential(final String token) {
        // "with (force)" ends other open connections to the database, which could otherwise block
        // the drop.
        jdbc.execute("drop database if exists " + SCRATCH_DB + " with (force)");
        jdbc.execute("create database " + SCRATCH_DB);
        // The credential stores the scratch URL, so any entity created on this credential reads
        // and writes the scratch database.
        return ok(HttpMethod.POST, "/process-credential/jdbc", token, Map.of("name", unique("scratch-db"), "roles", List.of(),
                "status", "ACTIVE", "isGdprRelevant", false, "encryptedFields", List.of(),
                "values", Map.of("url", jdbcUrl(SCRATCH_DB), "username", "postgres", "password", ""))).get("id").asLong();
    }

    /**
     * Each call builds a new template on a DriverManagerDataSource, which opens a plain connection
     * per operation and keeps no pool. The user and password come from the environment, defaulting
     * to postgres and an empty password.
     */
    private JdbcTemplate scratch() {
        final String user = System.getenv().getOrDefault("FLOWY_DB_USER", "postgres");
        return new JdbcTemplate(new DriverManagerDataSource(jdbcUrl(SCRATCH_DB), user, System.getenv().getOrDefault("FLOWY_DB_PASSWORD", "")));
    }

    /**
     * Builds a plain, non-key field with an OPTIONAL search type.
     */
    private static Map<String, Object> field(final String name, final String type, final boolean required) {
        return Map.of("name", name, "dataType", type, "required", required, "searchType", "OPTIONAL");
    }

    /**
     * Builds the BIGINT primary key "id". Every field list below starts with it.
     */
    private static Map<String, Object> key() {
        return Map.of("name", "id", "dataType", "BIGINT", "required", true, "primaryKey", true, "unique", true);
    }

    @Test
    void anEntityGetsItsTableItsResourcesAndIsRemovedAgain() {
        final var admin = adminToken();
        final long credential = scratchCredential(admin);
        // The entity name also becomes the table name that information_schema and to_regclass are
        // queried with below.
        final String name = "orders_" + unique("e").substring(2);
        // A mutable HashMap is needed because the same request is reused for the PUT, with put and
        // remove calls that would throw on a Map.of map.
        final var request = new java.util.HashMap<String, Object>(Map.of("name", name, "status", "ACTIVE", "roles", List.of(),
                "credentialId", credential, "isGdprRelevant", false, "systemPermissionRoles", List.of(),
                "fields", List.of(key(), field("title", "VARCHAR", true), field("amount", "INTEGER", false))));
        final long id = ok(HttpMethod.POST, "/entity", admin, request).get("id").asLong();
        assertThat(ok(HttpMethod.GET, "/entity/" + id, admin, null).get("fields").findValuesAsText("name")).contains("title", "amount");

        // Before generate no table exists yet, so the dry run must propose a create table
        // statement.
        assertThat(ok(HttpMethod.GET, "/entity/" + id + "/persistence/validate", admin, null).get("statements").toString())
                .containsIgnoringCase("create table");
        // Only generate creates the table, so the column check right after it must see title and
        // amount.
        ok(HttpMethod.POST, "/entity/" + id + "/persistence/generate", admin, null);
        final var scratch = scratch();
        assertThat(scratch.queryForList("select column_name from information_schema.columns where table_name = ?", String.class, name))
                .contains("title", "amount");

        // The whole field list is sent again with "note" added, so after the PUT the entity has
        // one field that its table lacks.
        request.put("fields", List.of(key(), field("title", "VARCHAR", true), field("amount", "INTEGER", false), field("note", "VARCHAR", false)));
        request.remove("systemPermissionRoles"); // may be left out on update as on create
        ok(HttpMethod.PUT, "/entity/" + id, admin, request);
        // The update dry run compares the changed entity with the existing table, so the new
        // column must show up in its statements.
        assertThat(ok(HttpMethod.GET, "/entity/" + id + "/persistence/update/validate", admin, null).get("statements").toString())
                .contains("note");
        // Executing the update is what adds the column, which the information_schema check then
        // confirms.
        ok(HttpMethod.PUT, "/entity/" + id + "/persistence/update/execute", admin, null);
        assertThat(scratch.queryForList("select column_name from information_schema.columns where table_name = ?", String.class, name))
                .contains("note");

        final var actions = Map.of("resources", List.of(Map.of("resourceType", "PROCESS", "actionType", "CREATE"),
                Map.of("resourceType", "TRIGGER_REST", "actionType", "CREATE"), Map.of("resourceType", "VALIDATION_RULE", "actionType", "CREATE")));
        // The dry run for all three CREATE actions must return a non-empty answer before anything
        // is generated.
        assertThat(ok(HttpMethod.POST, "/entity/" + id + "/resources/validate", admin, actions)).isNotEmpty();
        ok(HttpMethod.POST, "/entity/" + id + "/resources/generate", admin, actions);
        final var resources = ok(HttpMethod.GET, "/entity/" + id + "/resources", admin, null);
        assertThat(resources.findValuesAsText("resourceType")).contains("PROCESS", "TRIGGER_REST", "VALIDATION_RULE");
        ok(HttpMethod.DELETE, "/entity/" + id + "/resources?force=true", admin, null);
        // After the forced delete the listing must be empty, so the next block starts with no
        // resources.
        assertThat(ok(HttpMethod.GET, "/entity/" + id + "/resources", admin, null)).isEmpty();

        // the dry run shows the update rule as generate makes it, including the body and id rules
        final var update = Map.of("resources", List.of(Map.of("resourceType", "VALIDATION_RULE", "actionType", "UPDATE")));
        // The dry run and the real generation are fed the same UPDATE request, so their includes
        // lists can be compared.
        final var validatedIncludes = ok(HttpMethod.POST, "/entity/" + id + "/resources/validate", admin, update).findValues("includes");
        final var generatedIncludes = ok(HttpMethod.POST, "/entity/" + id + "/resources/generate", admin, update).findValues("includes");
        // Exactly one generated rule carries two includes.
        assertThat(generatedIncludes.stream().filter(i -> i.size() == 2)).hasSize(1);
        // The lists are compared as multisets, so the dry run must give the same lists, not a
        // subset or superset.
        assertThat(validatedIncludes).containsExactlyInAnyOrderElementsOf(generatedIncludes);
        ok(HttpMethod.DELETE, "/entity/" + id + "/resources?force=true", admin, null);

        ok(HttpMethod.DELETE, "/entity/" + id + "/persistence", admin, null);
        // to_regclass yields null for a relation that does not exist, so null proves the table was
        // dropped.
        assertThat(scratch.queryForObject("select to_regclass(?)::text", String.class, name)).isNull();
        ok(HttpMethod.DELETE, "/entity/" + id + "?force=true", admin, null);
        // call is used here because the response's status code, expected to be 404, must be read.
        assertThat(call(HttpMethod.GET, "/entity/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void anEntityIsMadeFromAnExistingTable() {
        final var admin = adminToken();
        final long credential = scratchCredential(admin);
        final String table = "books_" + unique("t").substring(2);
        // The table is made directly on the scratch database, outside the API, so the entity must
        // be derived from a schema the server did not create.
        scratch().execute("create table " + table + " (id bigint primary key, title varchar(200) not null, pages integer)");

        final var found = ok(HttpMethod.GET, "/entity/from-persistence/validate?credentialId=" + credential + "&persistenceName=" + table,
                admin, null);
        // The dry run lists the table's columns under fields.persistence, including the primary
        // key.
        assertThat(found.get("fields").get("persistence").findValuesAsText("name")).contains("id", "title", "pages");
        final long id = ok(HttpMethod.POST, "/entity/from-persistence/generate", admin, Map.of("credentialId", credential,
                "persistenceName", table, "roles", List.of())).get("id").asLong();
        final var entity = ok(HttpMethod.GET, "/entity/" + id, admin, null);
        // An entity made from a table takes the table's name.
        assertThat(entity.get("name").asText()).isEqualTo(table);
        assertThat(entity.get("fields").findValuesAsText("name")).contains("title", "pages");
    }
}

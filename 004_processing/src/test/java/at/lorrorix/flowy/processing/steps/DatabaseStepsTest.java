/*
 * Runs process definitions whose JDBC and MONGODB steps reach real databases through stored
 * credentials, then checks the JSON body each run returns. Each test builds its steps as a JSON
 * text block, passes a request body, and reads what the steps wrote under $.restResponse.body.
 * Later steps read rows or documents that earlier steps left behind, so the step order is part of
 * every expected value.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * JDBC against the local PostgreSQL (the test database itself) and MONGODB against an in-memory
 * MongoDB wire-protocol server, both through stored credentials.
 */
class DatabaseStepsTest extends StepTestSupport {

    @Test
    void jdbcStepCreatesInsertsAndSelectsRows() throws Exception {
        // The URL is read from the test database itself, so the step reaches the same server on
        // whatever port and database it runs with. The returned string is what the steps use as
        // credentialName.
        final String credential = createCredential(ProcessCredentialType.JDBC, Map.of(
                "url", jdbc.queryForObject("select 'jdbc:postgresql://127.0.0.1:' || current_setting('port') || '/' || current_database()", String.class),
                "username", "postgres", "password", "unused-by-trust-auth", "maxPoolSize", 2), "password");
        // Any hyphen becomes an underscore, because a hyphen is not allowed in an unquoted SQL
        // table name. A fresh name per run keeps the CREATE from meeting an existing table.
        final String table = unique("jdbc_items").replace('-', '_');

        // %1$s and %2$s reuse the credential and the table in every step. The insert writes Anna/3
        // from the request body plus a fixed row, so it reports 2. The select filters on Anna and
        // finds one row. singleResult makes step 4 store one object, which is why the count is
        // read as count/total rather than from an array.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"create","type":"JDBC","properties":{"action":"CUSTOM","credentialName":"%1$s",
                    "query":"create table %2$s (id serial primary key, name text, qty int)"}},
                  {"id":2,"name":"insert","type":"JDBC","properties":{"action":"INSERT","credentialName":"%1$s",
                    "query":"insert into %2$s (name, qty) values ($.restRequest.requestBody.name, $.restRequest.requestBody.qty), ('other', 1)",
                    "targetObject":"$.restResponse.body.inserted"}},
                  {"id":3,"name":"select","type":"JDBC","properties":{"action":"SELECT","credentialName":"%1$s",
                    "query":"select name, qty from %2$s where name = $.restRequest.requestBody.name",
                    "targetObject":"$.restResponse.body.rows"}},
                  {"id":4,"name":"one","type":"JDBC","properties":{"action":"SELECT","credentialName":"%1$s","singleResult":true,
                    "query":"select count(*) as total from %2$s","targetObject":"$.restResponse.body.count"}}
                ]}""".formatted(credential, table), """
                {"name":"Anna","qty":3}""");

        assertThat(body.at("/inserted").asInt()).isEqualTo(2);
        assertThat(body.at("/rows")).hasSize(1);
        assertThat(body.at("/rows/0/name").asText()).isEqualTo("Anna");
        assertThat(body.at("/rows/0/qty").asInt()).isEqualTo(3);
        assertThat(body.at("/count/total").asInt()).isEqualTo(2);
        jdbc.execute("drop table " + table);
    }

    @Test
    void mongodbStepInsertsUpdatesFindsCountsAndDeletes() throws Exception {
        // MemoryBackend keeps all data in memory. bind() without arguments takes a free local
        // port, which is read back from the returned address.
        final MongoServer server = new MongoServer(new MemoryBackend());
        final var address = server.bind();
        try {
            final String credential = createCredential(ProcessCredentialType.MONGODB,
                    Map.of("url", "mongodb://127.0.0.1:" + address.getPort() + "/flowy"));

            // Trace: Anna is inserted with qty 3 and other with qty 1, and the update sets Anna to
            // 5. FIND sorts by qty descending with limit 1, so only Anna with 5 comes back.
            // Deleting other removes 1 document, which leaves a count of 1. The doubled
            // backslashes become escaped quotes inside the JSON string values.
            final var body = run("""
                    {"steps":[
                      {"id":1,"name":"insert","type":"MONGODB","properties":{"action":"INSERT","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"queryUpdate":"{\\"name\\": $.restRequest.requestBody.name, \\"qty\\": 3}"},"targetObject":"$.restResponse.body.inserted"}},
                      {"id":2,"name":"insert2","type":"MONGODB","properties":{"action":"INSERT","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"queryUpdate":"{\\"name\\": \\"other\\", \\"qty\\": 1}"}}},
                      {"id":3,"name":"update","type":"MONGODB","properties":{"action":"UPDATE","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"query":"{\\"name\\": $.restRequest.requestBody.name}","queryUpdate":"{\\"$set\\": {\\"qty\\": 5}}"}}},
                      {"id":4,"name":"find","type":"MONGODB","properties":{"action":"FIND","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"query":"{}","sort":{"field":"qty","direction":"DESC"},"limit":"1"},"targetObject":"$.restResponse.body.found"}},
                      {"id":5,"name":"delete","type":"MONGODB","properties":{"action":"DELETE","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"query":"{\\"name\\": \\"other\\"}"},"targetObject":"$.restResponse.body.deleted"}},
                      {"id":6,"name":"count","type":"MONGODB","properties":{"action":"COUNT","credentialName":"%1$s","collectionName":"items",
                        "parameters":{"query":"{}"},"targetObject":"$.restResponse.body.count"}}
                    ]}""".formatted(credential), """
                    {"name":"Anna"}""");

            assertThat(body.at("/inserted/name").asText()).isEqualTo("Anna");
            // The generated ObjectId comes back as a 24-character hex string.
            assertThat(body.at("/inserted/_id").asText()).hasSize(24);
            assertThat(body.at("/found")).hasSize(1);
            assertThat(body.at("/found/0/name").asText()).isEqualTo("Anna");
            assertThat(body.at("/found/0/qty").asInt()).isEqualTo(5);
            assertThat(body.at("/deleted").asInt()).isEqualTo(1);
            assertThat(body.at("/count").asInt()).isEqualTo(1);
        } finally {
            // Stopping in finally frees the server's port and data even when an assertion failed.
            server.shutdownNow();
        }
    }
}

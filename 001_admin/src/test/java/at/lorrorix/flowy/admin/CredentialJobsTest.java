/*
 * Exercises the process-credential API end to end as the seeded admin. The credential helper
 * builds request bodies. One test runs create, rename, get, list and delete for each type path and
 * checks two refusals. The others cover the JDBC script console, the usages list and live
 * connection tests. The service's own datasource settings are injected, so JDBC credentials point
 * at the test database, which surely exists and accepts the login.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Process credentials of every type the controller offers, the JDBC query console and the
 * credential test, which connects to the systems running on this machine (PostgreSQL, RabbitMQ,
 * Mosquitto).
 */
class CredentialJobsTest extends AdminIntegrationTest {

    /**
     * The service's own JDBC URL, reused so credentials and console scripts reach a database that
     * is running.
     */
    @Value("${spring.datasource.url}")
    private String databaseUrl;

    /**
     * Falls back to postgres when the property is absent.
     */
    @Value("${spring.datasource.username:postgres}")
    private String databaseUser;

    /**
     * Empty when the property is not set; it is passed on to the credential as it is.
     */
    @Value("${spring.datasource.password:}")
    private String databasePassword;

    /**
     * Returns a mutable HashMap, so a test can rename the body or add keys and send it again.
     * adminOptions is only put in when given, because Map.of refuses null values.
     */
    private static Map<String, Object> credential(final String name, final Object values, final Object adminOptions,
                                                  final List<?> encryptedFields) {
        final var body = new HashMap<String, Object>(Map.of("name", name, "status", "ACTIVE", "roles", List.of(),
                "values", values, "encryptedFields", encryptedFields));
        if (adminOptions != null) {
            body.put("adminOptions", adminOptions);
        }
        return body;
    }

    @Test
    void everyCredentialTypeIsCreatedUpdatedListedAndDeleted() {
        final var admin = adminToken();
        // LinkedHashMap keeps insertion order, so the types run in the listed order and the first
        // failing one stops the test, named by as(path).
        final var types = new LinkedHashMap<String, Map<String, Object>>();
        // Each key is the URL path segment of one credential type; each value is a small set of
        // values that path is given to accept.
        types.put("jwt", Map.of("privateKey", "key", "keyType", "RSA"));
        types.put("mongodb", Map.of("url", "mongodb://127.0.0.1:27017/x"));
        types.put("jdbc", Map.of("url", databaseUrl, "username", "u", "password", "p"));
        types.put("open-ai", Map.of("token", "t"));
        types.put("smtp", Map.of("host", "127.0.0.1", "port", 25, "username", "u", "password", "p"));
        types.put("ftp", Map.of("host", "127.0.0.1", "port", 21, "username", "u", "password", "p"));
        types.put("sftp", Map.of("host", "127.0.0.1", "port", 22, "username", "u", "password", "p"));
        types.put("imap", Map.of("host", "127.0.0.1", "port", 993, "username", "u", "password", "p"));
        types.put("twilio", Map.of("sid", "s", "token", "t"));
        types.put("slack", Map.of("token", "t", "channelId", "c"));
        types.put("rest", Map.of("x", "y"));
        types.put("rest-basic", Map.of("username", "u", "password", "p"));
        types.put("rest-bearer", Map.of("token", "t"));
        types.put("script", Map.of("k", "v"));
        types.put("flowy", Map.of("url", "http://127.0.0.1", "username", "u", "apiKey", "k"));
        types.put("plugin", Map.of("k", "v"));
        types.put("aws", Map.of("accessKeyId", "a", "secretKey", "s", "region", "eu-west-1"));
        types.put("security", Map.of("passphrase", "p", "key", "k"));
        types.put("kafka", Map.of("bootstrapServers", "127.0.0.1:9092", "topic", "t"));
        types.put("payment-sense-pac", Map.of("hostUrl", "http://h", "username", "u", "apiKey", "k", "softwareHouseId", "s",
                "installerId", "i"));
        types.put("payment-sense-connect-e", Map.of("hostUrl", "http://h", "jwt", "j", "merchantUrl", "http://m"));
        types.put("jms", Map.of("uri", "tcp://127.0.0.1:61616", "destinationType", "QUEUE", "destinationName", "q"));
        types.put("rabbitmq", Map.of("host", "127.0.0.1", "port", 5672));
        types.put("mqtt", Map.of("scheme", "TCP", "host", "127.0.0.1", "port", 1883, "topic", "t"));
        types.put("ldap", Map.of("host", "127.0.0.1", "port", 389));
        types.put("ssh", Map.of("host", "127.0.0.1", "port", 22, "username", "u", "password", "p"));
        types.put("ssh-key", Map.of("host", "127.0.0.1", "port", 22, "username", "u", "privateKey", "k"));
        types.put("outlook-calendar", Map.of("tenant", "t", "clientId", "c", "clientSecret", "s"));

        types.forEach((path, values) -> {
            final var body = credential(unique(path), values, null, List.of());
            // The same body is reused for the update, so only the name changes between create and
            // update.
            final var created = ok(HttpMethod.POST, "/process-credential/" + path, admin, body);
            final long id = created.get("id").asLong();
            // The type reported by the service, not the path segment, is what the list filter
            // below uses.
            final String type = created.get("type").asText();
            // body is the HashMap from credential, so the name can be replaced in place before the
            // update.
            body.put("name", body.get("name") + "-renamed");
            ok(HttpMethod.PUT, "/process-credential/" + path + "/" + id, admin, body);
            // Reading the credential back must show the new name, proving the PUT was stored and
            // not just answered.
            assertThat(ok(HttpMethod.GET, "/process-credential/" + id, admin, null).get("name").asText()).as(path)
                    .isEqualTo(body.get("name"));
            // The list filtered by this type must contain the renamed credential.
            assertThat(ok(HttpMethod.GET, "/process-credential?type=" + type + "", admin, null).get("items")
                    .findValuesAsText("name")).as(path).contains(body.get("name").toString());
            ok(HttpMethod.DELETE, "/process-credential/" + id, admin, null);
            // After delete the same id must answer 404.
            assertThat(call(HttpMethod.GET, "/process-credential/" + id, admin, null).getStatusCode()).as(path)
                    .isEqualTo(HttpStatus.NOT_FOUND);
        });

        // secret is not among the smtp values, so asking to encrypt it must be refused with 400.
        final var password = credential(unique("smtp"), types.get("smtp"), null,
                List.of(Map.of("field", "secret", "type", "ENCRYPT")));
        assertThat(call(HttpMethod.POST, "/process-credential/smtp", admin, password).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        final long jdbcId = ok(HttpMethod.POST, "/process-credential/jdbc", admin,
                credential(unique("jdbc"), types.get("jdbc"), null, List.of())).get("id").asLong();
        // A JDBC credential's id under the smtp path must answer 404, so an update cannot change a
        // credential through another type's path.
        assertThat(call(HttpMethod.PUT, "/process-credential/smtp/" + jdbcId, admin, credential(unique("smtp"), types.get("smtp"),
                null, List.of())).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void jdbcScriptRunsOnTheCredentialsDatabase() {
        final var admin = adminToken();
        // The real database login this time, unlike the placeholder u/p of the first test, because
        // scripts actually connect.
        final Map<String, Object> values = Map.of("url", databaseUrl, "username", databaseUser, "password", databasePassword);
        // queryConsole true in adminOptions opens the console for this credential. The second
        // credential below leaves it out and is refused.
        final long id = ok(HttpMethod.POST, "/process-credential/jdbc", admin,
                credential(unique("console"), values, Map.of("queryConsole", true), List.of())).get("id").asLong();
        // A table name unlikely to clash between runs. nanoTime modulo 1,000,000 gives up to six
        // digits, e.g. k_console_123456. Math.abs is needed because nanoTime may be negative, and
        // then so is the remainder.
        final String table = "k_console_" + Math.abs(System.nanoTime() % 1_000_000);
        final String script = "/process-credential/jdbc/" + id + "/execute-script";

        ok(HttpMethod.POST, script, admin, Map.of("script", "create table " + table + " (name text)"));
        // The insert reports affectedRows 2, one for each row in VALUES.
        assertThat(ok(HttpMethod.POST, script, admin, Map.of("script", "insert into " + table + " values ('a'), ('b')"))
                .get("affectedRows").asInt()).isEqualTo(2);
        final JsonNode rows = ok(HttpMethod.POST, script, admin, Map.of("script", "select name from " + table + " order by name"));
        assertThat(rows.get("isSuccess").asBoolean()).isTrue();
        // containsExactly with the ORDER BY checks both the rows and their order.
        assertThat(rows.get("result").findValuesAsText("name")).containsExactly("a", "b");
        // A SQL error still answers 200. The failure is carried in isSuccess false and an error
        // text that names the missing table.
        final JsonNode failed = ok(HttpMethod.POST, script, admin, Map.of("script", "select * from no_such_table"));
        assertThat(failed.get("isSuccess").asBoolean()).isFalse();
        assertThat(failed.get("error").asText()).contains("no_such_table");
        // The table is dropped at the end, so the shared database keeps nothing from this test.
        ok(HttpMethod.POST, script, admin, Map.of("script", "drop table " + table));

        final long closed = ok(HttpMethod.POST, "/process-credential/jdbc", admin,
                credential(unique("closed"), values, null, List.of())).get("id").asLong();
        // Same database and login, but without queryConsole: executing a script is refused with
        // 400.
        assertThat(call(HttpMethod.POST, "/process-credential/jdbc/" + closed + "/execute-script", admin,
                Map.of("script", "select 1")).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void usagesListTheMessagingTriggersOfACredential() {
        final var admin = adminToken();
        final long credentialId = ok(HttpMethod.POST, "/process-credential/mqtt", admin, credential(unique("mqtt"),
                Map.of("scheme", "TCP", "host", "127.0.0.1", "port", 1883, "topic", "t"), null, List.of())).get("id").asLong();
        final long processId = ok(HttpMethod.POST, "/process", admin, Map.of("name", unique("process"), "status", "ACTIVE",
                "roles", List.of(), "overallSimultaneousExecutions", 1, "simultaneousExecutionsPerInstance", 1,
                "maxProcessingDurationInMSec", 60_000, "steps", Map.of("steps", List.of(Map.of("id", 1, "name", "log", "type", "LOG",
                        "properties", Map.of("message", "hi")))))).get("id").asLong();
        final String trigger = unique("mqtt-trigger");
        // Linking an MQTT messaging trigger to the new credential gives it exactly one usage.
        ok(HttpMethod.POST, "/trigger-messaging", admin, Map.of("name", trigger, "processId", processId, "status", "INACTIVE",
                "roles", List.of(), "service", "MQTT", "credentialId", credentialId));

        final var usages = ok(HttpMethod.GET, "/process-credential/" + credentialId + "/usages", admin, null);
        // containsExactly proves that no other resource is listed, which holds because the
        // credential was created in this test.
        assertThat(usages.get("items").findValuesAsText("name")).containsExactly(trigger);
        assertThat(usages.get("items").findValuesAsText("type")).containsExactly("TRIGGER_MESSAGING");
    }

    @Test
    void credentialTestConnectsToTheSystem() {
        final var admin = adminToken();
        final Map<String, Object> pg = Map.of("url", databaseUrl, "username", databaseUser, "password", databasePassword);
        // Asking ENCRYPT for password makes the stored entry report the type ENCRYPTED.
        final var stored = ok(HttpMethod.POST, "/process-credential/jdbc", admin, credential(unique("pg"), pg, null,
                List.of(Map.of("field", "password", "type", "ENCRYPT"))));
        assertThat(stored.get("encryptedFields").findValuesAsText("type")).containsExactly("ENCRYPTED");
        // Converted into plain lists and maps so the ENCRYPTED entry can be sent back unchanged in
        // the test request.
        final var encrypted = objectMapper.convertValue(stored.get("encryptedFields"), List.class);

        // The test request gets the values returned after saving, together with the ENCRYPTED
        // marker, and must still produce a working connection.
        final var valid = ok(HttpMethod.POST, "/process-credential/test/jdbc", admin,
                Map.of("values", stored.get("values"), "encryptedFields", encrypted));
        assertThat(valid.get("isValid").asBoolean()).as(valid.toString()).isTrue();

        final var missing = new HashMap<>(pg);
        missing.put("url", databaseUrl.substring(0, databaseUrl.lastIndexOf('/') + 1) + "no_such_database");
        // A failed connection still answers 200; the failure is reported as isValid false with an
        // error text naming the database.
        final var invalid = ok(HttpMethod.POST, "/process-credential/test/jdbc", admin, Map.of("values", missing));
        assertThat(invalid.get("isValid").asBoolean()).isFalse();
        assertThat(invalid.get("error").asText()).contains("no_such_database");

        // Marking the plain password as already ENCRYPTED is refused with 400 instead of giving a
        // connection result.
        final var broken = call(HttpMethod.POST, "/process-credential/test/jdbc", admin, Map.of("values", pg,
                "encryptedFields", List.of(Map.of("field", "password", "type", "ENCRYPTED"))));
        assertThat(broken.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        // The RabbitMQ and MQTT checks need brokers on this machine at ports 5672 and 1883;
        // otherwise isValid is false and the message shows the answer.
        final var rabbit = ok(HttpMethod.POST, "/process-credential/test/rabbitmq", admin, Map.of("values",
                Map.of("host", "127.0.0.1", "port", 5672, "username", "guest", "password", "guest")));
        assertThat(rabbit.get("isValid").asBoolean()).as(rabbit.toString()).isTrue();
        final var mqtt = ok(HttpMethod.POST, "/process-credential/test/mqtt", admin, Map.of("values",
                Map.of("scheme", "TCP", "host", "127.0.0.1", "port", 1883, "topic", "flowy")));
        assertThat(mqtt.get("isValid").asBoolean()).as(mqtt.toString()).isTrue();
    }
}

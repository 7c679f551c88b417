/*
 * Drives the admin REST API end to end for modules. createModule builds a validation rule, a
 * process checked by that rule and an active REST trigger of the process, then bundles all three
 * into a module that each test starts from. The first test reads, searches, updates, exports,
 * validates and imports a renamed copy, checks the copy through jdbc, and deletes the module. The
 * second links the module to a hub credential whose URL points at StubServer.shared(), uploads it,
 * searches and reviews it there, deletes it locally, then downloads and updates it back.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Modules (CRUD, export, validate, import, swagger) and the module hub (upload, search, download,
 * update, reviews) against the hub's stand-in.
 */
class ModuleJobsTest extends AdminJobsTest {

    /** A module of a rule, a process using it and a REST trigger of the process; returns the module and resource names. */
    private Map<String, Object> createModule(final String token, final Map<String, Object> extra) {
        // Every part gets its own name from unique, so the export text and later SQL queries can
        // find each one by name.
        final String ruleName = unique("rule");
        final String processName = unique("process");
        final String url = "/" + unique("orders");
        final String triggerName = unique("rest");
        // The rule has one required INTEGER field; its id links it to the process and to the
        // trigger's BODY check.
        final long rule = ok(HttpMethod.POST, "/validation-rule", token, Map.of("name", ruleName, "roles", List.of(),
                "fields", List.of(Map.of("name", "amount", "isRequired", true, "dataType", "INTEGER")))).get("id").asLong();
        final long process = createProcess(token, processName, rule);
        final long trigger = ok(HttpMethod.POST, "/trigger-rest", token, Map.of("name", triggerName, "roles", List.of(),
                "processId", process, "status", "ACTIVE", "url", url, "method", "POST", "maxRequestSize", 1000,
                "validationRules", List.of(Map.of("validationRuleId", rule, "type", "BODY")))).get("id").asLong();
        // A mutable copy is needed because Map.of is immutable and the caller's extra entries are
        // merged in next.
        final var body = new java.util.HashMap<String, Object>(Map.of("name", unique("module"), "roles", List.of(),
                "descriptions", List.of(Map.of("language", "en", "description", "orders")),
                "resources", List.of(Map.of("id", rule, "type", "VALIDATION_RULE"), Map.of("id", process, "type", "PROCESS"),
                        Map.of("id", trigger, "type", "TRIGGER_REST"))));
        // Entries of extra override the defaults, e.g. loadCredentialId and loadDirection for the
        // hub test.
        body.putAll(extra);
        final var module = ok(HttpMethod.POST, "/module", token, body);
        // The request body is returned too, so a test can send it back in a PUT with one field
        // changed; ids are boxed Longs, hence the (long) casts at the call sites.
        return Map.of("id", module.get("id").asLong(), "name", module.get("name").asText(), "rule", ruleName,
                "process", processName, "url", url, "trigger", triggerName, "request", body);
    }

    @Test
    void aModuleIsExportedValidatedImportedAsCopyAndDescribedBySwagger() throws Exception {
        final var admin = adminToken();
        final var module = createModule(admin, Map.of());
        final long id = (long) module.get("id");
        // findValuesAsText collects the name of every resource, so both the process and the rule
        // must be among them.
        assertThat(ok(HttpMethod.GET, "/module/" + id, admin, null).get("resources").findValuesAsText("name"))
                .contains((String) module.get("process"), (String) module.get("rule"));
        // The module's own name is unique, so a name search has to find exactly this one.
        assertThat(ok(HttpMethod.GET, "/module?name=" + module.get("name"), admin, null).get("items")).hasSize(1);
        @SuppressWarnings("unchecked") final var update = new java.util.HashMap<>((Map<String, Object>) module.get("request"));
        update.put("descriptions", List.of(Map.of("language", "en", "description", "orders v2")));
        ok(HttpMethod.PUT, "/module/" + id, admin, update);
        // containsExactly shows the PUT replaces the description list rather than adding to it.
        assertThat(ok(HttpMethod.GET, "/module/" + id, admin, null).get("descriptions").findValuesAsText("description"))
                .containsExactly("orders v2");

        final var export = ok(HttpMethod.GET, "/module/" + id + "/export", admin, null);
        // The export refers to the input rule by name, not by id, which is what lets the renamed
        // copy below re-link by name.
        assertThat(export.get("resources").get("processes").get(0).get("inputValidationRuleName").asText()).isEqualTo(module.get("rule"));

        // a "/swagger" path is answered as it is, without the JSON envelope
        final var swagger = objectMapper.readTree(download("/module/" + id + "/swagger", admin).getBody());
        assertThat(swagger.get("paths").has((String) module.get("url"))).as("swagger %s", swagger).isTrue();

        // a copy under new names: nothing of it exists yet, the import creates it with the rule linked by name
        String copy = objectMapper.writeValueAsString(export);
        // The export is renamed as text: each name is replaced wherever it occurs. E.g. a rule
        // name R becomes R-copy both in the rule entry and in the process's
        // inputValidationRuleName, so the two stay linked.
        for (final String key : List.of("name", "rule", "process", "url", "trigger")) {
            copy = copy.replace((String) module.get(key), module.get(key) + "-copy");
        }
        final byte[] file = copy.getBytes(StandardCharsets.UTF_8);
        // The same bytes are first validated, then imported, under one file name.
        final var validation = uploadOk("/module/validate", admin, "module.json", file);
        // Every isExist flag in the validation report must be "false", since none of the renamed
        // resources is present yet.
        assertThat(validation.findValuesAsText("isExist")).isNotEmpty().containsOnly("false");
        uploadOk("/module/import", admin, "module.json", file);
        // The imported process copy must point at the imported rule copy by name.
        assertThat(jdbc.queryForObject("select input_validation_rule_name from process where name = ?", String.class,
                module.get("process") + "-copy")).isEqualTo(module.get("rule") + "-copy");
        // The trigger copy must be joined by id to the process copy, not to the original process.
        assertThat(jdbc.queryForObject("select p.name from trigger_rest t join process p on p.id = t.process_id where t.name = ?",
                String.class, module.get("trigger") + "-copy")).isEqualTo(module.get("process") + "-copy");

        ok(HttpMethod.DELETE, "/module/" + id, admin, null);
        // After the delete, reading the module answers 404.
        assertThat(call(HttpMethod.GET, "/module/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void aModuleGoesToTheHubIsReviewedAndComesBack() {
        final var admin = adminToken();
        final var hub = StubServer.shared();
        // The credential's url leads to the hub under the shared server, and apiKey is listed in
        // encryptedFields with type ENCRYPT.
        final long credential = ok(HttpMethod.POST, "/process-credential/flowy", admin, Map.of("name", unique("hub"),
                "roles", List.of(), "status", "ACTIVE", "isGdprRelevant", false,
                "values", Map.of("url", hub.url() + "/hub", "username", "admin@flowy.local", "apiKey", "hub-key"),
                "encryptedFields", List.of(Map.of("field", "apiKey", "type", "ENCRYPT")))).get("id").asLong();
        // loadDirection UPLOAD together with the credential is what the upload call below works
        // on.
        final var module = createModule(admin, Map.of("loadCredentialId", credential, "loadDirection", "UPLOAD"));
        final String name = (String) module.get("name");

        ok(HttpMethod.GET, "/hub/upload-module/" + module.get("id"), admin, null);
        // The search runs through the credential and filters by the module's unique name, so
        // exactly one item comes back.
        final var found = ok(HttpMethod.GET, "/hub/modules?credentialId=" + credential + "&name=" + name, admin, null);
        assertThat(found.get("items").findValuesAsText("name")).containsExactly(name);
        // remoteId is the hub's id for the module; the later review, download and update calls use
        // it, not the local id.
        final long remoteId = found.get("items").get(0).get("id").asLong();
        assertThat(ok(HttpMethod.GET, "/hub/module/" + remoteId + "?credentialId=" + credential, admin, null).get("name").asText())
                .isEqualTo(name);

        ok(HttpMethod.POST, "/hub/review", admin, Map.of("credentialId", credential, "remoteModuleId", remoteId,
                "rating", 5, "title", "Good", "body", "Works"));
        final var reviews = ok(HttpMethod.GET, "/hub/review?credentialId=" + credential + "&remoteModuleId=" + remoteId, admin, null);
        assertThat(reviews.get("items").findValuesAsText("title")).containsExactly("Good");
        // A review for an id the hub doesn't know (remoteId + 1000) is answered with 502 rather
        // than 400.
        assertThat(call(HttpMethod.POST, "/hub/review", admin, Map.of("credentialId", credential, "remoteModuleId", remoteId + 1000,
                "rating", 5, "title", "Lost", "body", "no such module")).getStatusCode()).isEqualTo(HttpStatus.BAD_GATEWAY);

        // gone here, downloaded again from the hub: the module is linked to the hub
        ok(HttpMethod.DELETE, "/module/" + module.get("id"), admin, null);
        // The download creates the module again under its old name but with a new local id, which
        // is why it is looked up by name next.
        ok(HttpMethod.GET, "/hub/download-module/" + remoteId + "/credential/" + credential, admin, null);
        final long downloaded = jdbc.queryForObject("select id from module where name = ?", Long.class, name);
        assertThat(jdbc.queryForObject("select remote_id from module where id = ?", Long.class, downloaded)).isEqualTo(remoteId);
        // The downloaded module carries remote_id and load_direction DOWNLOAD, which tie it to the
        // hub.
        assertThat(jdbc.queryForObject("select load_direction from module where id = ?", String.class, downloaded)).isEqualTo("DOWNLOAD");
        ok(HttpMethod.GET, "/hub/update-module/" + downloaded, admin, null);
        // still linked after the update, so it can be updated again
        assertThat(jdbc.queryForObject("select remote_id from module where id = ?", Long.class, downloaded)).isEqualTo(remoteId);
        // A second update must also succeed.
        ok(HttpMethod.GET, "/hub/update-module/" + downloaded, admin, null);
        // A module downloaded from the hub can't be uploaded back; the call answers 400.
        assertThat(call(HttpMethod.GET, "/hub/upload-module/" + downloaded, admin, null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }
}

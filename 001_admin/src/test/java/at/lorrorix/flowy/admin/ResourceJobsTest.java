/*
 * Exercises the admin API's resource endpoints: validation rules that include other rules and are
 * used by processes, per-process storage entries, and file uploads and downloads for libraries,
 * plugins and static resources. Each test creates its own objects under unique names, and the
 * database is read through jdbc where the API doesn't show the effect, e.g. a process losing its
 * rule name after a forced delete.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Validation rules with their usages, storage, libraries, plugins and static resources, as a user
 * of the admin API runs them.
 */
class ResourceJobsTest extends AdminJobsTest {

    @Test
    void aValidationRuleListsItsUsagesAndIsDeletedWhenUnused() {
        final var admin = adminToken();
        final var included = ok(HttpMethod.POST, "/validation-rule", admin, Map.of("name", unique("inner"), "roles", List.of(),
                "fields", List.of(Map.of("name", "street", "isRequired", true, "dataType", "STRING"))));
        // The outer rule includes the inner one by id, so the inner rule gains the outer rule as a
        // usage.
        final var rule = ok(HttpMethod.POST, "/validation-rule", admin, Map.of("name", unique("rule"), "roles", List.of(),
                "includes", List.of(included.get("id").asLong()),
                "fields", List.of(Map.of("name", "amount", "isRequired", true, "dataType", "INTEGER"))));
        final long ruleId = rule.get("id").asLong();
        final String process = unique("process");
        createProcess(admin, process, ruleId);

        final var usages = ok(HttpMethod.GET, "/validation-rule/" + ruleId + "/usages", admin, null);
        // The outer rule's usages list the process that checks its input with it.
        assertThat(usages.findValuesAsText("name")).contains(process);
        assertThat(ok(HttpMethod.GET, "/validation-rule/" + included.get("id").asLong() + "/usages", admin, null)
                .findValuesAsText("name")).contains(rule.get("name").asText());
        // A rule still in use can't be deleted without force; the call answers 400.
        assertThat(call(HttpMethod.DELETE, "/validation-rule/" + ruleId, admin, null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        ok(HttpMethod.DELETE, "/validation-rule/" + ruleId + "?force=true", admin, null);
        assertThat(call(HttpMethod.GET, "/validation-rule/" + ruleId, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The forced delete leaves the process in place with its input rule name cleared to null.
        assertThat(jdbc.queryForObject("select input_validation_rule_name from process where name = ?", String.class, process)).isNull();
    }

    @Test
    void storageEntriesOfAProcessAreKeptChangedAndDeleted() {
        final var admin = adminToken();
        final long processId = createProcess(admin, unique("process"), null);
        // expireOn is one day ahead, sent as an ISO offset date-time string.
        final var created = ok(HttpMethod.POST, "/storage", admin, Map.of("processId", processId, "key", "counter",
                "value", Map.of("count", 1), "expireOn", OffsetDateTime.now().plusDays(1).toString()));
        final long id = created.get("id").asLong();
        // The PUT sends no expireOn; only the stored value's count is checked afterwards.
        ok(HttpMethod.PUT, "/storage/" + id, admin, Map.of("processId", processId, "key", "counter", "value", Map.of("count", 2)));
        assertThat(ok(HttpMethod.GET, "/storage/" + id, admin, null).get("value").get("count").asInt()).isEqualTo(2);
        // Filtering by processId must return only this one entry.
        assertThat(ok(HttpMethod.GET, "/storage?processId=" + processId, admin, null).get("items").findValuesAsText("key"))
                .containsExactly("counter");
        ok(HttpMethod.DELETE, "/storage/" + id, admin, null);
        assertThat(call(HttpMethod.GET, "/storage/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void libraryPluginAndStaticResourceFilesAreUploadedAndDownloaded() {
        final var admin = adminToken();
        final byte[] js = "function add(a, b) { return a + b; }".getBytes(StandardCharsets.UTF_8);
        final long library = ok(HttpMethod.POST, "/library", admin, Map.of("name", unique("lib"), "roles", List.of(),
                "status", "ACTIVE", "type", "JS")).get("id").asLong();
        // The same bytes are refused with 400 under a .py name for a JS library and accepted under
        // lib.js.
        assertThat(upload("/library/" + library + "/upload", admin, "lib.py", js).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The upload reports the stored size in bytes, which must match the file.
        assertThat(uploadOk("/library/" + library + "/upload", admin, "lib.js", js).get("size").asLong()).isEqualTo(js.length);
        assertThat(download("/library/" + library + "/download", admin).getBody()).isEqualTo(js);

        // A short byte array sent as plugin.jar; the download below must return it byte for byte.
        final byte[] jar = {0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        final long plugin = ok(HttpMethod.POST, "/plugin", admin, Map.of("name", unique("plugin"), "roles", List.of(),
                "status", "ACTIVE", "className", "com.example.Plugin", "actions", List.of("run"))).get("id").asLong();
        uploadOk("/plugin/" + plugin + "/jar", admin, "plugin.jar", jar);
        assertThat(download("/plugin/" + plugin + "/jar", admin).getBody()).isEqualTo(jar);

        final byte[] css = "body { color: red; }".getBytes(StandardCharsets.UTF_8);
        final long resource = ok(HttpMethod.POST, "/static-resource", admin, Map.of("name", unique("css"), "roles", List.of(),
                "status", "ACTIVE", "type", "CSS")).get("id").asLong();
        uploadOk("/static-resource/" + resource + "/upload", admin, "style.css", css);
        final var downloaded = download("/static-resource/" + resource + "/download", admin);
        assertThat(downloaded.getBody()).isEqualTo(css);
        // startsWith allows a charset suffix after text/css.
        assertThat(downloaded.getHeaders().getContentType().toString()).startsWith("text/css");
    }
}

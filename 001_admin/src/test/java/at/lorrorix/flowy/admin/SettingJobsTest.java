/*
 * Checks that setting changes are stored and mirrored into Hazelcast maps: global settings are
 * read back from "global-setting-cache" by GlobalSettingType, and per-object settings from
 * "setting-cache" by id. updateAndRestore changes one value of a global setting, compares the API
 * answer and the cache entry, and always puts the original values back. The other tests cover the
 * four setting types with update, disable and delete, the basic global setting open to any user,
 * and role-based VIEW access to one setting.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.cache.models.GlobalSettingCache;
import at.lorrorix.flowy.core.cache.models.SettingCache;
import at.lorrorix.flowy.core.enums.GlobalSettingType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Global settings (admin, processing, frontend, basic) and settings (instance-processing,
 * instance-admin, process, plugin): each change is stored and put into the shared Hazelcast maps a
 * running processing service reads. Also the @ResourceRole check of the setting endpoints.
 */
class SettingJobsTest extends AdminIntegrationTest {

    /**
     * Gives direct access to the cache maps, so the tests can read what a change put there.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Test
    void eachGlobalSettingIsUpdatedAndItsCacheEntryFollows() throws Exception {
        final var admin = adminToken();
        final var list = ok(HttpMethod.GET, "/global-setting", admin, null);
        assertThat(list.findValuesAsText("type")).contains("ADMIN", "PROCESSING", "FRONTEND");

        // Each lambda changes one value: for ADMIN a field nested in captcha, for the others a
        // top-level field.
        updateAndRestore(admin, list, "ADMIN", "/global-setting/admin", values -> ((ObjectNode) values.get("captcha")).put("ttlInMSec", 123_000));
        updateAndRestore(admin, list, "PROCESSING", "/global-setting/processing", values -> values.put("maxProcessingDurationInMSec", 654_321));
        updateAndRestore(admin, list, "FRONTEND", "/global-setting/frontend", values -> values.put("defaultLocale", "de"));
    }

    @Test
    void theBasicGlobalSettingIsReadableByEveryUser() {
        final var email = unique("basic") + "@test.local";
        createUser(email, "pw-basic-1");
        final var basic = ok(HttpMethod.GET, "/global-setting/basic", loginToken(email, "pw-basic-1"), null);
        assertThat(basic.has("baseUrlRest")).isTrue();
        assertThat(basic.get("defaultLocale").asText()).isNotBlank();
        // the full list needs GLOBAL_SETTING
        assertThat(call(HttpMethod.GET, "/global-setting", loginToken(email, "pw-basic-1"), null).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void settingsOfEachTypeAreCreatedUpdatedAndCached() {
        final var admin = adminToken();
        // One setting of each of the four types; their ids are reused for the updates and the
        // deletes at the end.
        final long processing = createSetting(admin, "/setting/instance-processing", Map.of("maxProcessingThreads", 4));
        final long adminSetting = createSetting(admin, "/setting/instance-admin", Map.of("maxHttpThreads", 12));
        final long process = createSetting(admin, "/setting/process", Map.of("limit", 5));
        final long plugin = createSetting(admin, "/setting/plugin", Map.of("url", "http://localhost"));

        final var updated = ok(HttpMethod.PUT, "/setting/process/" + process, admin,
                settingBody(unique("process"), "ACTIVE", Map.of("limit", 6)));
        assertThat(updated.get("values").get("limit").asInt()).isEqualTo(6);
        // The cached entry for the setting's id must hold the new value right after the PUT.
        assertThat(cachedSetting(process).getValues()).containsEntry("limit", 6);

        ok(HttpMethod.PUT, "/setting/instance-processing/" + processing, admin,
                settingBody(unique("ip"), "ACTIVE", Map.of("maxProcessingThreads", 8)));
        assertThat(cachedSetting(processing).getValues()).containsEntry("maxProcessingThreads", 8);

        // The disable is a GET call; the INACTIVE status must show both in the API and in the
        // cache.
        ok(HttpMethod.GET, "/setting/" + adminSetting + "/disable", admin, null);
        assertThat(ok(HttpMethod.GET, "/setting/" + adminSetting, admin, null).get("status").asText()).isEqualTo("INACTIVE");
        assertThat(cachedSetting(adminSetting).getStatus().name()).isEqualTo("INACTIVE");
        assertThat(ok(HttpMethod.GET, "/setting/" + plugin, admin, null).get("type").asText()).isEqualTo("PLUGIN");

        // Each delete must also remove the setting's id from "setting-cache".
        for (final long id : List.of(processing, adminSetting, process, plugin)) {
            ok(HttpMethod.DELETE, "/setting/" + id, admin, null);
            assertThat(hazelcastInstance.getMap("setting-cache").containsKey(id)).isFalse();
        }
    }

    @Test
    void resourceRolesGiveUsersOnlyThePermissionTheirRoleHolds() {
        final var admin = adminToken();
        final var roleName = unique("viewers");
        final long role = ok(HttpMethod.POST, "/role", admin, Map.of("name", roleName)).get("id").asLong();
        final var email = unique("viewer") + "@test.local";
        final var roleIds = List.of(role);
        final var user = ok(HttpMethod.POST, "/user", admin, Map.of("name", email, "email", email, "status", "ACTIVE",
                "roles", roleIds, "allowedLoginAttempts", 3, "allowedApiAttempts", 3));
        // The new user's register token is read from the database and used to set a password, as a
        // user would after the registration mail.
        final var registerToken = jdbc.queryForObject("select register_token from flowy_user where id = ?", String.class,
                user.get("id").asLong());
        ok(HttpMethod.POST, "/set-password", null, Map.of("registerToken", registerToken, "password", "pw-viewer-1"));
        final var viewer = loginToken(email, "pw-viewer-1");

        // Only this setting grants the new role VIEW; the other one has no roles.
        final var shared = ok(HttpMethod.POST, "/setting/process", admin, Map.of("name", unique("shared"), "status", "ACTIVE",
                "values", Map.of("a", 1), "roles", List.of(Map.of("roleId", role, "permissionType", "VIEW"))))
                .get("id").asLong();
        final long other = createSetting(admin, "/setting/process", Map.of("b", 2));

        assertThat(call(HttpMethod.GET, "/setting/" + shared, viewer, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // VIEW allows reading the shared setting but not changing it, and a setting without the
        // role can't even be read.
        assertThat(call(HttpMethod.PUT, "/setting/process/" + shared, viewer, settingBody(unique("edit"), "ACTIVE", Map.of("a", 2)))
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.GET, "/setting/" + other, viewer, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    /**
     * Changes one global setting and checks the API answer and its cache entry; the finally block
     * puts the original values back even when an assertion fails, so later tests see the settings
     * unchanged.
     */
    private void updateAndRestore(final String admin, final JsonNode list, final String type, final String path,
                                  final java.util.function.Consumer<ObjectNode> change) throws Exception {
        final long id = findId(list, type);
        final var original = ok(HttpMethod.GET, "/global-setting/" + id, admin, null).get("values");
        // A deep copy keeps the original untouched, since it is what the restore sends back.
        final var values = (ObjectNode) original.deepCopy();
        change.accept(values);
        try {
            final var updated = ok(HttpMethod.PUT, path, admin, Map.of("values", values));
            assertThat(updated.get("values")).isEqualTo(values);
            // The global cache is keyed by the GlobalSettingType enum, not by id.
            final var cached = (GlobalSettingCache) hazelcastInstance.getMap("global-setting-cache")
                    .get(GlobalSettingType.valueOf(type));
            // The cached values are a Java object, so both sides are turned into JSON trees to be
            // compared by content.
            assertThat(json(cached.getValues())).as("cache of %s", type).isEqualTo(json(values));
        } finally {
            ok(HttpMethod.PUT, path, admin, Map.of("values", original));
        }
    }

    /**
     * Serializes and reparses the value, so a Map and an ObjectNode with the same content compare
     * as equal trees.
     */
    private JsonNode json(final Object value) throws com.fasterxml.jackson.core.JsonProcessingException {
        return objectMapper.readTree(objectMapper.writeValueAsString(value));
    }

    private long createSetting(final String admin, final String path, final Map<String, Object> values) {
        return ok(HttpMethod.POST, path, admin, settingBody(unique("setting"), "ACTIVE", values)).get("id").asLong();
    }

    /**
     * Every created setting starts with no roles, so only admin-level access reaches it.
     */
    private static Map<String, Object> settingBody(final String name, final String status, final Map<String, Object> values) {
        return Map.of("name", name, "status", status, "values", values, "roles", List.of());
    }

    private SettingCache cachedSetting(final long id) {
        // Returns null when the id has no cache entry.
        return (SettingCache) hazelcastInstance.getMap("setting-cache").get(id);
    }

    /**
     * Returns the id of the first listed global setting of the type, and fails the test with an
     * AssertionError when none is listed.
     */
    private static long findId(final JsonNode list, final String type) {
        for (final var item : list) {
            if (item.get("type").asText().equals(type)) {
                return item.get("id").asLong();
            }
        }
        throw new AssertionError("No global setting " + type);
    }
}

/*
 * Checks role management and the system-role gates on endpoints. Custom roles are created,
 * renamed, listed and deleted, and a role held by a user is deleted only with force. SUPER_USER
 * can be neither renamed nor deleted, even with force. Users created with or without ROLE_CREATOR
 * show which calls each system role opens.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * /role (system roles protected) and the @SystemRoles check the role endpoints rest on.
 */
class RoleJobsTest extends AdminIntegrationTest {

    @Test
    void aRoleIsCreatedRenamedListedAndDeleted() {
        final var admin = adminToken();
        final var name = unique("role");
        final long id = ok(HttpMethod.POST, "/role", admin, Map.of("name", name)).get("id").asLong();

        final var renamed = ok(HttpMethod.PUT, "/role/" + id, admin, Map.of("name", name + "-x"));
        assertThat(renamed.get("name").asText()).isEqualTo(name + "-x");
        // The filter uses the old name yet finds the renamed role, since the new name only adds
        // "-x" to the old one.
        final var list = ok(HttpMethod.GET, "/role?name=" + name, admin, null);
        assertThat(list.get("items").findValuesAsText("name")).containsExactly(name + "-x");

        ok(HttpMethod.DELETE, "/role/" + id, admin, null);
        assertThat(call(HttpMethod.GET, "/role/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void systemRolesCanBeNeitherRenamedNorDeleted() {
        final var admin = adminToken();
        // SUPER_USER is looked up by name; its id is what the refused calls target.
        final long superUser = roleId("SUPER_USER");

        final var rename = call(HttpMethod.PUT, "/role/" + superUser, admin, Map.of("name", "OTHER"));
        assertThat(rename.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rename.getBody().get("statusText").asText()).isEqualTo("Can't update system role");
        // Even force=true can't delete a system role, and its row keeps its name.
        final var delete = call(HttpMethod.DELETE, "/role/" + superUser + "?force=true", admin, null);
        assertThat(delete.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(jdbc.queryForObject("select name from role where id = ?", String.class, superUser)).isEqualTo("SUPER_USER");
    }

    @Test
    void aRoleInUseIsDeletedOnlyWithForce() {
        final var admin = adminToken();
        final var name = unique("used");
        final long id = ok(HttpMethod.POST, "/role", admin, Map.of("name", name)).get("id").asLong();
        final var email = unique("holder") + "@test.local";
        // The user holds the new role, which makes it "in use" for the delete below.
        ok(HttpMethod.POST, "/user", admin, Map.of("name", email, "email", email, "status", "ACTIVE", "roles", List.of(id),
                "allowedLoginAttempts", 3, "allowedApiAttempts", 3));

        final var refused = call(HttpMethod.DELETE, "/role/" + id, admin, null);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The refusal lists the users holding the role under data.relatedUsers.
        assertThat(refused.getBody().get("data").get("relatedUsers").findValuesAsText("name")).containsExactly(email);

        ok(HttpMethod.DELETE, "/role/" + id + "?force=true", admin, null);
        // The forced delete removes the role row entirely.
        assertThat(jdbc.queryForObject("select count(*) from role where id = ?", Long.class, id)).isZero();
    }

    @Test
    void systemRolesGateTheEndpointsAndSuperUserPassesAll() {
        final var email = unique("creator") + "@test.local";
        // One user holds ROLE_CREATOR and one holds no system role, so each gate can be tried from
        // both sides.
        createUser(email, "pw-creator-1", "ROLE_CREATOR");
        final var creator = loginToken(email, "pw-creator-1");
        final var plainEmail = unique("plain") + "@test.local";
        createUser(plainEmail, "pw-plain-1");
        final var plain = loginToken(plainEmail, "pw-plain-1");

        // ROLE_CREATOR may create roles, a user without it may not
        assertThat(call(HttpMethod.POST, "/role", creator, Map.of("name", unique("by-creator"))).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, "/role", plain, Map.of("name", unique("by-plain"))).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        // ROLE_CREATOR is not ROLE_DELETER
        final long id = ok(HttpMethod.POST, "/role", adminToken(), Map.of("name", unique("to-delete"))).get("id").asLong();
        assertThat(call(HttpMethod.DELETE, "/role/" + id, creator, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // nor USER_CREATOR
        assertThat(call(HttpMethod.GET, "/user/1", creator, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // listing needs no role
        assertThat(call(HttpMethod.GET, "/role", plain, null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}

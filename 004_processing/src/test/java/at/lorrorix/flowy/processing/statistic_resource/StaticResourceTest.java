/*
 * Checks the static-resource endpoint, which returns a stored file by its name. It serves a
 * resource without login only when the UNAUTHENTICATED role holds USE permission on it, and
 * answers 401 to an anonymous caller otherwise. A blank name gets 400 and an unknown name gets
 * 404. Resources are inserted straight into the database, with unique names per run.
 */
package at.lorrorix.flowy.processing.statistic_resource;

import at.lorrorix.flowy.processing.ProcessingIntegrationTest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static org.assertj.core.api.Assertions.assertThat;

class StaticResourceTest extends ProcessingIntegrationTest {

    /**
     * Inserts an ACTIVE HTML resource with the content stored as UTF-8 bytes and returns its
     * generated id.
     */
    private long createStaticResource(final String name, final String content, final boolean open) {
        final Long id = jdbc.queryForObject("""
                insert into static_resource (name, status, type, file, content_type, created_on, modified_on)
                values (?, 'ACTIVE', 'HTML', ?, 'text/html', now(), now()) returning id""",
                Long.class, name, content.getBytes(StandardCharsets.UTF_8));
        if (open) {
            // An insert-select that grants USE to the role named UNAUTHENTICATED. It adds no row
            // if no such role exists.
            jdbc.update("""
                    insert into resource_role (role_id, resource_id, resource_type, permission_type, created_on, modified_on)
                    select id, ?, 'STATIC_RESOURCE', 'USE', now(), now() from role where name = 'UNAUTHENTICATED'""", id);
        }
        return id;
    }

    @Test
    void openResourceIsServedWithoutLogin() {
        final String name = unique("page") + ".html";
        createStaticResource(name, "<p>hello</p>", true);

        // A plain call with no auth header, which works only because of the grant.
        final var response = rest.getForEntity("/static-resource?name={name}", String.class, name);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).isEqualTo("<p>hello</p>");
        assertThat(response.getHeaders().getContentType().toString()).isEqualTo("text/html");
        // The resource name comes back as the file name in the Content-Disposition header.
        assertThat(response.getHeaders().getContentDisposition().getFilename()).isEqualTo(name);
    }

    @Test
    void protectedResourceNeedsLogin() throws Exception {
        final String name = unique("private") + ".html";
        createStaticResource(name, "<p>private</p>", false);
        final String email = unique("static") + "@test.local";
        createUser(email, "secret", null);

        // Without the grant, the anonymous request is refused, while the same request with a login
        // token is served.
        assertThat(rest.getForEntity("/static-resource?name={name}", String.class, name).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        final var response = call(HttpMethod.GET, "/static-resource?name=" + name, null, authHeader(login(email, "secret")));
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).isEqualTo("<p>private</p>");
    }

    @Test
    void emptyNameIsBadRequestAndUnknownNameNotFound() throws Exception {
        // A blank name is answered with 400 even without a login header. The unknown-name request
        // is made logged in.
        assertThat(rest.getForEntity("/static-resource?name=", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        final String email = unique("static") + "@test.local";
        createUser(email, "secret", null);
        assertThat(call(HttpMethod.GET, "/static-resource?name=" + unique("missing"), null, authHeader(login(email, "secret"))).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }
}

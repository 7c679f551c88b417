/*
 * Drives the text-template and translation REST endpoints end to end, and reads Hazelcast directly
 * to check what the renderers would see. render posts a template body, engine type and variables
 * to /text-template/{format} with the X-Auth-Token header, and returns raw bytes so that one
 * helper serves both HTML and PDF. html wraps render for the success case and decodes the body as
 * UTF-8. The cache tests read the map "text-template-cache" keyed by template name, so they depend
 * on each template getting a unique name.
 */
package at.lorrorix.flowy.admin;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.cache.models.TextTemplateCache;
import at.lorrorix.flowy.core.cache.models.TextTranslationCache;
import at.lorrorix.flowy.core.cache.services.TextTemplateCacheCoreService;

import com.hazelcast.core.HazelcastInstance;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Text templates with their translations, rendered to HTML (every engine, nested templates) and
 * PDF; global translations.
 */
class TemplateJobsTest extends AdminJobsTest {

    /**
     * Leaves the status unchecked so callers can assert error codes such as the 400 below. Map.of
     * rejects null values, so body, engine and variables must all be non-null.
     */
    private ResponseEntity<byte[]> render(final String format, final String token, final String engine, final String body,
                                          final Map<String, Object> variables) {
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("X-Auth-Token", token);
        return rest.exchange("/text-template/" + format, HttpMethod.POST,
                new HttpEntity<>(Map.of("templateBody", body, "type", engine, "variables", variables), headers), byte[].class);
    }

    /**
     * The assertion message carries the engine and the full response, so a failure names the
     * engine that broke.
     */
    private String html(final String token, final String engine, final String body, final Map<String, Object> variables) {
        final var response = render("html", token, engine, body, variables);
        assertThat(response.getStatusCode()).as("%s: %s", engine, response).isEqualTo(HttpStatus.OK);
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void aTemplateWithTranslationsIsRenderedByEveryEngineAndAsPdf() {
        final var admin = adminToken();
        // The footer's unique name is what the flowy-template tag below refers to, so the nested
        // template is looked up by name, not by id.
        final String footer = unique("footer");
        final long template = ok(HttpMethod.POST, "/text-template", admin, Map.of("name", footer, "roles", List.of(),
                "engine", "MUSTACHE", "body", "<p>Regards, {{sender}}</p>")).get("id").asLong();
        final long translation = ok(HttpMethod.POST, "/text-template/" + template + "/translation", admin,
                Map.of("name", "greeting", "language", "de", "text", "Hallo")).get("id").asLong();
        assertThat(ok(HttpMethod.GET, "/text-template/" + template + "/translation", admin, null).get("items")
                .findValuesAsText("text")).containsExactly("Hallo");
        // After the only translation is deleted, the listing must come back as an empty items
        // array rather than a missing one.
        ok(HttpMethod.DELETE, "/text-template/" + template + "/translation/" + translation, admin, null);
        assertThat(ok(HttpMethod.GET, "/text-template/" + template + "/translation", admin, null).get("items")).isEmpty();

        // Each variable is a map whose "example" entry is the value substituted while rendering,
        // as the expected outputs show: name gives Ann and sender gives Bob.
        final Map<String, Object> vars = Map.of("name", Map.of("example", "Ann"), "sender", Map.of("example", "Bob"));
        // The flowy-template tag is replaced by the footer template rendered with the same
        // variables, so "{{sender}}" in the footer becomes Bob and the result is the two fragments
        // joined.
        assertThat(html(admin, "MUSTACHE", "<h1>Hi {{name}}</h1><flowy-template>" + footer + "</flowy-template>", vars))
                .isEqualTo("<h1>Hi Ann</h1><p>Regards, Bob</p>");
        assertThat(html(admin, "HANDLEBARS", "<h1>Hi {{name}}</h1>", vars)).isEqualTo("<h1>Hi Ann</h1>");
        assertThat(html(admin, "VELOCITY", "<h1>Hi $name</h1>", vars)).isEqualTo("<h1>Hi Ann</h1>");
        assertThat(html(admin, "THYMELEAF", "<h1 th:text=\"'Hi ' + ${name}\">x</h1>", vars)).isEqualTo("<h1>Hi Ann</h1>");
        // Markdown bodies also get their {{...}} placeholders filled, and the converted HTML ends
        // each block with a newline, which the expected string keeps.
        assertThat(html(admin, "MARKDOWN", "# Hi {{name}}\n\n*from* {{sender}}", vars))
                .isEqualTo("<h1>Hi Ann</h1>\n<p><em>from</em> Bob</p>\n");
        // A malformed Thymeleaf expression ("${name.}") has to come back as 400, which is why
        // render and not html is used here.
        assertThat(render("html", admin, "THYMELEAF", "<h1 th:text=\"${name.}\">x</h1>", vars).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);

        final var pdf = render("pdf", admin, "MUSTACHE", "<html><body><h1>Hi {{name}}</h1></body></html>", vars);
        assertThat(pdf.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Decoding exactly four bytes as ISO-8859-1 maps each byte to one character, so the check
        // sees the PDF header "%PDF" regardless of the binary bytes that follow.
        assertThat(new String(pdf.getBody(), 0, 4, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF");
    }

    @Autowired
    private HazelcastInstance hazelcast;

    @Autowired
    private TextTemplateCacheCoreService textTemplateCacheCoreService;

    /**
     * IMap.get returns null for a name that is not cached, so a missing entry makes the test fail
     * with an exception instead of returning an empty list.
     */
    private List<String> cachedTranslations(final String template) {
        return hazelcast.<String, TextTemplateCache>getMap("text-template-cache").get(template).getTextTranslations().stream()
                .map(TextTranslationCache::getText).toList();
    }

    /**
     * Creates a minimal Mustache template with no roles and returns its id; the cache tests rely
     * on the name, not on the body.
     */
    private long createTemplate(final String admin, final String name) {
        return ok(HttpMethod.POST, "/text-template", admin, Map.of("name", name, "roles", List.of(),
                "engine", "MUSTACHE", "body", "<p>{{x}}</p>")).get("id").asLong();
    }

    @Test
    void templateTranslationsReachTheCacheTheRenderersRead() {
        final var admin = adminToken();
        final String name = unique("cached");
        final long template = createTemplate(admin, name);
        final long translation = ok(HttpMethod.POST, "/text-template/" + template + "/translation", admin,
                Map.of("name", "greeting", "language", "de", "text", "Hallo")).get("id").asLong();
        assertThat(cachedTranslations(name)).containsExactly("Hallo");
        ok(HttpMethod.PUT, "/text-template/" + template + "/translation/" + translation, admin,
                Map.of("name", "greeting", "language", "de", "text", "Servus"));
        assertThat(cachedTranslations(name)).containsExactly("Servus");
        // The template itself is updated with a new body; the next assertion checks that this
        // rewrite of the cache entry keeps the translations.
        ok(HttpMethod.PUT, "/text-template/" + template, admin, Map.of("name", name, "roles", List.of(), "engine", "MUSTACHE", "body", "<p>{{y}}</p>"));
        assertThat(cachedTranslations(name)).containsExactly("Servus");
        ok(HttpMethod.DELETE, "/text-template/" + template + "/translation/" + translation, admin, null);
        assertThat(cachedTranslations(name)).isEmpty();
    }

    @Test
    void aTranslationIsAddedToATemplateCachedAtProcessingStart() {
        final var admin = adminToken();
        final String name = unique("preloaded");
        final long template = createTemplate(admin, name);
        // The entry is removed so that the cache entry for this template comes only from init, as
        // it would at processing start; the translation added next must then update that reloaded
        // entry.
        hazelcast.getMap("text-template-cache").remove(name);
        textTemplateCacheCoreService.init(); // what processing runs at its start
        ok(HttpMethod.POST, "/text-template/" + template + "/translation", admin, Map.of("name", "greeting", "language", "de", "text", "Hallo"));
        assertThat(cachedTranslations(name)).containsExactly("Hallo");
    }

    @Test
    void aGlobalTranslationIsCreatedChangedAndDeleted() {
        final var admin = adminToken();
        final String name = unique("title");
        final long id = ok(HttpMethod.POST, "/translation", admin, Map.of("name", name, "roles", List.of(),
                "language", "en", "text", "Invoice")).get("id").asLong();
        ok(HttpMethod.PUT, "/translation/" + id, admin, Map.of("name", name, "roles", List.of(), "language", "en", "text", "Bill"));
        assertThat(ok(HttpMethod.GET, "/translation/" + id, admin, null).get("text").asText()).isEqualTo("Bill");
        // The name filter returns exactly this translation because the name is unique.
        assertThat(ok(HttpMethod.GET, "/translation?name=" + name, admin, null).get("items").findValuesAsText("name"))
                .containsExactly(name);
        ok(HttpMethod.DELETE, "/translation/" + id, admin, null);
        // call is used rather than ok because the expected status is 404.
        assertThat(call(HttpMethod.GET, "/translation/" + id, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}

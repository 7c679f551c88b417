/*
 * Calls the Jira REST API v3 through the injected RestTemplate. Each public method builds its
 * endpoint from the credential's base URL, takes basic-auth JSON headers from prepareHeaders, and
 * returns the raw ResponseEntity with an untyped Object body, leaving status handling and parsing
 * to the caller. JSON request bodies arrive as ready-made strings and are sent unchanged.
 * Attachments take their bytes from a CacheFile and may take their name from CacheFileRepository.
 */
package at.lorrorix.flowy.core.steps.jira;

import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import at.lorrorix.flowy.core.entities.CacheFileEntity;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.credentials.values.JiraCredentialValues;
import at.lorrorix.flowy.core.repositories.CacheFileRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
@RequiredArgsConstructor
public final class Jira {

    /**
     * How non-2xx responses surface depends on this client's configured error handler, not on this
     * class.
     */
    private final RestTemplate restTemplate;
    /**
     * Used only to look up a cached file's stored name when attaching.
     */
    private final CacheFileRepository cacheFileRepository;

    /**
     * GET on the profile of the authenticated user; the caller picks what it needs out of the
     * untyped body.
     */
    public ResponseEntity<Object> getLocale(@NonNull final JiraCredentialValues credentialValues) {
        var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues));
        // The base URL is concatenated as-is, so it is expected without a trailing slash.
        var endpoint = "%s/rest/api/3/myself".formatted(credentialValues.getUrl());

        return restTemplate.exchange(endpoint, GET, httpEntity, Object.class);
    }

    public ResponseEntity<Object> createIssue(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String body
    ) {
        // The body string is sent as given; this class neither builds nor validates the JSON.
        var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues));
        var endpoint = "%s/rest/api/3/issue".formatted(credentialValues.getUrl());

        return restTemplate.exchange(endpoint, POST, httpEntity, Object.class);
    }

    public ResponseEntity<Object> updateIssue(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String issueKey,
            @NonNull final String body
    ) {
        var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues));
        // issueKey is inserted without URL encoding, so it is expected to be a plain key or id
        // such as ABC-123.
        var endpoint = "%s/rest/api/3/issue/%s".formatted(credentialValues.getUrl(), issueKey);

        return restTemplate.exchange(endpoint, PUT, httpEntity, Object.class);
    }

    public ResponseEntity<Object> transitionIssue(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String issueKey,
            @NonNull final String body
    ) {
        var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues));
        // Transitions are a POST to the issue's transitions sub-resource; the body is passed
        // through unchanged.
        var endpoint = "%s/rest/api/3/issue/%s/transitions".formatted(credentialValues.getUrl(), issueKey);

        return restTemplate.exchange(endpoint, POST, httpEntity, Object.class);
    }

    public ResponseEntity<Object> addComment(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String issueKey,
            @NonNull final String body
    ) {
        var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues));
        var endpoint = "%s/rest/api/3/issue/%s/comment".formatted(credentialValues.getUrl(), issueKey);

        return restTemplate.exchange(endpoint, POST, httpEntity, Object.class);
    }

    public ResponseEntity<Object> searchIssue(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String jql,
            @Nullable final Long maxResults,
            @Nullable final String nextPageToken,
            @Nullable final String fields,
            @Nullable final String expand
    ) {

        // Optional parameters are added only when non-null, so the server defaults apply
        // otherwise; for example, jql "project = X" with maxResults 50 gives
        // ...search/jql?jql=project = X&maxResults=50 before encoding.
        var builder = UriComponentsBuilder
                .fromUriString("%s/rest/api/3/search/jql".formatted(credentialValues.getUrl()))
                .queryParam("jql", jql);

        if (maxResults != null) {
            builder.queryParam("maxResults", maxResults);
        }
        if (nextPageToken != null) {
            builder.queryParam("nextPageToken", nextPageToken);
        }
        if (fields != null) {
            builder.queryParam("fields", fields);
        }
        if (expand != null) {
            builder.queryParam("expand", expand);
        }

        var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues));
        // The string is built without encode(), and RestTemplate expands and encodes it as a URI
        // template when sending.
        return restTemplate.exchange(builder.build().toString(), GET, httpEntity, Object.class);
    }

    public ResponseEntity<Object> getIssue(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String issueKey,
            @Nullable final String fields,
            @Nullable final String expand
    ) {
        var builder = UriComponentsBuilder
                .fromUriString("%s/rest/api/3/issue/%s".formatted(credentialValues.getUrl(), issueKey));

        if (fields != null) {
            builder.queryParam("fields", fields);
        }

        if (expand != null) {
            builder.queryParam("expand", expand);
        }

        var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues));
        return restTemplate.exchange(builder.build().toString(), GET, httpEntity, Object.class);
    }

    /**
     * Uploads one cached file as multipart form data to the issue's attachments.
     */
    public ResponseEntity<Object> attachFile(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String issueKey,
            @NonNull final CacheFile cacheFile,
            @Nullable final String filename
    ) {
        var headers = prepareHeaders(credentialValues);
        // Replaces the JSON type set by prepareHeaders; RestTemplate's form converter adds the
        // multipart boundary when it writes the body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Jira requires this header on attachment uploads to skip its XSRF check.
        headers.add("X-Atlassian-Token", "no-check");

        var httpEntity = new HttpEntity<>(prepareFileForUpload(cacheFile, filename), headers);
        var endpoint = "%s/rest/api/3/issue/%s/attachments".formatted(credentialValues.getUrl(), issueKey);

        return restTemplate.exchange(endpoint, POST, httpEntity, Object.class);
    }

    public ResponseEntity<Object> getUserInfo(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String email
    ) {
        var httpEntity = new HttpEntity<>(prepareHeaders(credentialValues));
        // Unlike the other endpoints, the email goes through a URI variable. encode() followed by
        // buildAndExpand encodes it strictly, so '+' becomes %2B and '@' becomes %40. toUri() then
        // hands RestTemplate a finished URI that it does not encode again.
        var endpoint = UriComponentsBuilder
                .fromUriString("%s/rest/api/3/user/search".formatted(credentialValues.getUrl()))
                .queryParam("query", "{email}")
                .encode()
                .buildAndExpand(email)
                .toUri();

        return restTemplate.exchange(endpoint, GET, httpEntity, Object.class);
    }

    public ResponseEntity<Object> addUser(
            @NonNull final JiraCredentialValues credentialValues,
            @NonNull final String body
    ) {
        var httpEntity = new HttpEntity<>(body, prepareHeaders(credentialValues));
        var endpoint = "%s/rest/api/3/user".formatted(credentialValues.getUrl());

        return restTemplate.exchange(endpoint, POST, httpEntity, Object.class);
    }

    @NotNull
    private LinkedMultiValueMap<String, Object> prepareFileForUpload(
            @NonNull final CacheFile cacheFile,
            @Nullable final String stepFilename
    ) {
        // The repository is queried even when stepFilename is set, because the Optional is
        // obtained before the fallback is chosen.
        var cacheFileEntity = cacheFileRepository.findById(cacheFile.getId());

        // step filename first, then the cached name, then the current timestamp
        var filename = Objects.requireNonNullElseGet(
                stepFilename,
                () -> cacheFileEntity.map(CacheFileEntity::getName)
                        .orElse(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")))
        );

        // ByteArrayResource reports no filename, and without one the form converter writes the
        // part as a plain field rather than a file, so getFilename is overridden.
        var fileResource = new ByteArrayResource(cacheFile.getFile()) {
            @Override
            public String getFilename() {
                return filename;
            }
        };
        var body = new LinkedMultiValueMap<String, Object>();
        body.add("file", fileResource);
        return body;
    }

    /**
     * Each call creates fresh headers, so attachFile can change the content type without affecting
     * other requests. Authentication is Basic with the account email and API token.
     */
    private HttpHeaders prepareHeaders(@NonNull final JiraCredentialValues credentialValues) {
        var httpHeaders = new HttpHeaders();
        httpHeaders.setBasicAuth(credentialValues.getEmail(), credentialValues.getApiToken());
        // The JSON content type is also set on GET requests, which carry no body.
        httpHeaders.setContentType(new MediaType(APPLICATION_JSON));

        return httpHeaders;
    }
}

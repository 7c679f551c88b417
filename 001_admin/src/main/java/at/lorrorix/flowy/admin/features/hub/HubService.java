/*
 * Talks to a remote module hub over HTTP with RestTemplate, using FLOWY process credentials whose
 * values give a base URL, a username and an API key. Each call first resolves credential values
 * (by id, by the module's stored credential name, or from the entity) and rejects inactive ones.
 * It then builds a URL from a HubEndpoint plus URL-encoded query parameters and sends Basic auth
 * headers. GET replies are unwrapped from data.body into a plain map. Download and update then
 * convert that map to a ModuleImport, list the module inside its own import, import it, and store
 * the credential name, remote id and DOWNLOAD direction on the local module. Any HTTP error status
 * from the hub becomes a 502 carrying the URL and the hub's parsed error body.
 */
package at.lorrorix.flowy.admin.features.hub;

import static at.lorrorix.flowy.admin.features.hub.HubEndpoint.LOGIN;
import static at.lorrorix.flowy.admin.features.hub.HubEndpoint.MODULE;
import static at.lorrorix.flowy.admin.features.hub.HubEndpoint.REVIEW;
import static at.lorrorix.flowy.admin.features.hub.HubEndpoint.SEARCH_MODULES;
import static at.lorrorix.flowy.admin.features.hub.HubEndpoint.UPLOAD_MODULE;

import at.lorrorix.flowy.admin.features.hub.requests.HubModuleSearchRequest;
import at.lorrorix.flowy.admin.features.hub.requests.HubReviewCreateRequest;
import at.lorrorix.flowy.admin.features.hub.requests.HubReviewsSearchRequest;
import at.lorrorix.flowy.core.models.exports.ModuleExport;
import at.lorrorix.flowy.admin.features.module.models.ModuleExportResult;
import at.lorrorix.flowy.admin.features.module.models.ModuleImport;
import at.lorrorix.flowy.admin.features.module.services.ModuleExportImportService;
import at.lorrorix.flowy.admin.models.ResourceImportResult;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.entities.ModuleEntity;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ModuleLoadDirection;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpException;
import at.lorrorix.flowy.core.models.FlowyResponse;
import at.lorrorix.flowy.core.models.ResourceName;
import at.lorrorix.flowy.core.models.TriggerRestResponse;
import at.lorrorix.flowy.core.models.credentials.values.FlowyCredentialValues;
import at.lorrorix.flowy.core.repositories.ModuleRepository;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@RequiredArgsConstructor
@Service
public class HubService {

    private final RestTemplate restTemplate;

    private final ObjectMapper objectMapper;

    private final ModuleRepository moduleRepository;

    private final ProcessCredentialRepository processCredentialRepository;

    /**
     * Turns a credential entity into its typed values for every lookup here.
     */
    private final CredentialsSecurity credentialsSecurity;

    private final ModuleExportImportService moduleExportImportService;


    @SneakyThrows
    public String login(final FlowyCredentialValues values) {
        final var response = exchange(
                createUrl(values.getUrl(),
                        LOGIN),
                Map.of(
                "email", values.getUsername(), "apiKey", values.getApiKey()), prepareHeaders());
        final var body = response.getBody();
        if (Objects.nonNull(body)) {
            return body.get("data").get("body").get("token").asText();
        }
        throw new HttpBadRequestException("Bad flowy credentials");
    }

    /**
     * The module must be linked for UPLOAD with a credential name; otherwise a bad request is
     * thrown before anything is exported.
     */
    @SneakyThrows
    @Transactional
    public void uploadModule(final long moduleId, final long userId) {
        final ModuleEntity moduleEntity = moduleRepository.findById(moduleId)
                .orElseThrow(() -> new HttpBadRequestException("Module not found"));
        final FlowyCredentialValues flowyCredentialValues = getFlowyCredentialValues(moduleEntity, ModuleLoadDirection.UPLOAD);
        final var headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, createBasicAuthHeader(flowyCredentialValues));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        // Multipart body with a single part named file, whose own headers give a filename of the
        // module name plus .json and a JSON content type; a module named orders is sent as
        // orders.json.
        final var httpBody = new LinkedMultiValueMap<String, Object>();

        final var fileBody = new LinkedMultiValueMap<String, String>();
        final var contentDisposition = ContentDisposition.builder("form-data")
                .name("file")
                .filename(moduleEntity.getName() + ".json")
                .build();
        fileBody.add(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString());
        fileBody.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);

        final ModuleExportResult moduleExportResult = moduleExportImportService.export(userId, moduleEntity.getId());
        // The export result is written to bytes with the shared ObjectMapper and becomes the
        // part's content.
        final HttpEntity<byte[]> fileEntity = new HttpEntity<>(objectMapper.writeValueAsBytes(moduleExportResult), fileBody);
        httpBody.add("file", fileEntity);

        // The hub's reply is dropped; only an error status, raised as a 502, stops the upload.
        exchange(createUrl(flowyCredentialValues.getUrl(), UPLOAD_MODULE), httpBody, headers);
    }


    /**
     * Only a module linked for DOWNLOAD can be refreshed; an uploaded or unlinked module gets a
     * bad request.
     */
    @SneakyThrows
    @Transactional
    public List<ResourceImportResult> updateModule(final long moduleId, final long userId) {
        final ModuleEntity moduleEntity = moduleRepository.findById(moduleId)
                .orElseThrow(() -> new HttpBadRequestException("Module was not found"));
        final var values = getFlowyCredentialValues(moduleEntity, ModuleLoadDirection.DOWNLOAD);
        // Read before the import so they can be written back once it finishes.
        final String loadCredentialName = moduleEntity.getLoadCredentialName();
        final Long remoteId = moduleEntity.getRemoteId();
        // A stored remote id wins; without one the module is looked up by name, so a module named
        // orders is fetched from <base>/module?name=orders.
        final var params = Objects.nonNull(remoteId)
                ? Map.<String, Object>of("id", remoteId)
                : Map.<String, Object>of("name", moduleEntity.getName());
        final var response = exchange(createUrl(values.getUrl(), MODULE, params), values);
        final var body = getFlowyResponseBody(response);

        // The map must fit ModuleImport's fields; the module is then listed inside its own import
        // before being imported.
        final ModuleImport moduleImport = objectMapper.convertValue(body, ModuleImport.class);
        selfIncludeModuleToImport(moduleImport);
        final List<ResourceImportResult> results = moduleExportImportService.importModule(userId, moduleImport);
        // The import clears the module's hub link; it is linked again, as after a download
        updateModule(moduleImport.getName(), loadCredentialName, remoteId);
        return results;
    }


    /**
     * The credential must exist with type FLOWY and be active. Its name, not its id, is stored on
     * the module, so later updates find it by name.
     */
    @SneakyThrows
    @Transactional
    public List<ResourceImportResult> downloadModule(final long remoteModuleId, final long credentialId, final long userId) {
        final var processCredentialEntity = processCredentialRepository.findByIdAndType(credentialId, ProcessCredentialType.FLOWY)
                .orElseThrow(() -> new HttpBadRequestException("Process credential was not found"));
        final var values = getFlowyCredentialValues(processCredentialEntity);

        final var response = exchange(values, remoteModuleId);
        final var body = getFlowyResponseBody(response);

        final ModuleImport moduleImport = objectMapper.convertValue(body, ModuleImport.class);
        selfIncludeModuleToImport(moduleImport);
        final List<ResourceImportResult> results = moduleExportImportService.importModule(userId, moduleImport);
        // Only a local module whose name equals the imported one is linked; if no such module
        // exists after the import, nothing is saved.
        updateModule(
                moduleImport.getName(),
                processCredentialEntity.getName(),
                remoteModuleId
        );
        return results;
    }


    @SneakyThrows
    Map<String, Object> modules(final HubModuleSearchRequest request) {
        // Credential values come from a FLOWY credential looked up by id. Name is only sent when
        // given, while size and page always are, so name "a b" with size 10 and page 1 becomes
        // name=a+b, size=10 and page=1, joined in HashMap order.
        final FlowyCredentialValues values = getFlowyCredentialValues(request.getCredentialId());
        final Map<String, Object> params = new HashMap<>();
        if (Objects.nonNull(request.getName())) {
            params.put("name", request.getName());
        }
        params.put("size", request.getSize());
        params.put("page", request.getPage());
        final var response = exchange(createUrl(values.getUrl(), SEARCH_MODULES, params), values);
        return getFlowyResponseBody(response);
    }


    /**
     * Returns the hub's module data as a map without importing anything.
     */
    @SneakyThrows
    Map<String, Object> getModule(final long moduleId, final long credentialId) {
        final FlowyCredentialValues values = getFlowyCredentialValues(credentialId);
        return getFlowyResponseBody(exchange(values, moduleId));
    }


    @SneakyThrows
    void createReview(final long userId, final HubReviewCreateRequest request) {
        final FlowyCredentialValues values = getFlowyCredentialValues(request.getCredentialId());
        final var headers = prepareHeaders(values);
        // Arguments follow HubReview's constructor order: remote module id, caller's user id,
        // rating, title, body.
        final var hubReview = new HubReview(
                request.getRemoteModuleId(),
                userId,
                request.getRating(),
                request.getTitle(),
                request.getBody()
        );
        // Posted as JSON with Basic auth; the hub's reply is not returned.
        exchange(createUrl(values.getUrl(), REVIEW), hubReview, headers);
    }


    @SneakyThrows
    Map<String, Object> reviews(final HubReviewsSearchRequest request) {
        final FlowyCredentialValues values = getFlowyCredentialValues(request.getCredentialId());
        final Map<String, Object> params = new HashMap<>();
        // Unlike the module search, every parameter is always put into the query, and a null value
        // is sent as the text null.
        params.put("id", request.getRemoteModuleId());
        params.put("size", request.getSize());
        params.put("page", request.getPage());
        final var response = exchange(createUrl(values.getUrl(), REVIEW, params), values);
        return getFlowyResponseBody(response);
    }

    /**
     * JSON headers plus Basic auth, used by every call except login and the multipart upload.
     */
    private HttpHeaders prepareHeaders(final FlowyCredentialValues values) {
        final var headers = prepareHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, createBasicAuthHeader(values));
        return headers;
    }

    private HttpHeaders prepareHeaders() {
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    /**
     * Base64 of username:apiKey in UTF-8 after Basic, so user a with key b gives Basic YTpi.
     */
    private String createBasicAuthHeader(final FlowyCredentialValues values) {
        var credentials = values.getUsername() + ":" + values.getApiKey();

        var encodedCredentials = Base64.getEncoder().encodeToString(
                credentials.getBytes(StandardCharsets.UTF_8)
        );

        return "Basic " + encodedCredentials;
    }

    // Adds the imported module itself to its module list, referencing all of its resources, if it is not listed yet
    private void selfIncludeModuleToImport(final ModuleImport moduleImport) {
        // Matching is by exact name; an already listed module of that name is kept as is, even if
        // its resource list differs.
        if (moduleImport.getResources().getModules()
                .stream()
                .noneMatch(me -> me.getName().equals(moduleImport.getName()))
        ) {
            final var moduleExport = new ModuleExport();
            moduleExport.setName(moduleImport.getName());
            moduleExport.setVersion(moduleImport.getVersion());
            moduleExport.setDescriptions(moduleImport.getDescriptions());

            final var resources = new ArrayList<ResourceName>();
            // Every resource of every type in the import is referenced, in ResourceType
            // declaration order, so the added entry covers all imported resources.
            Stream.of(ResourceType.values())
                    .forEach(resourceType -> moduleImport.getResources()
                            .getResources(resourceType)
                            .forEach(resource -> {
                                resources.add(new ResourceName(resource.getName(), resourceType));
                            })
                    );
            moduleExport.setResources(resources);

            // Adds to the import's own module list in place, so that list must be modifiable.
            moduleImport.getResources().getModules().add(moduleExport);
        }
    }

    /**
     * Parameters are joined with "&" in map iteration order, each value inserted as its URL-encoded
     * string form. For base "x", MODULE and {id=5}, the result is "x/module?id=5". An empty map adds no
     * "?".
     */
    private String createUrl(final String url, final HubEndpoint endpoint, final Map<String, Object> params) {
        final var paramsString = params.entrySet()
                .stream()
                .map(p -> p.getKey() + "=" + URLEncoder.encode(String.valueOf(p.getValue()), StandardCharsets.UTF_8))
                .reduce((p1, p2) -> p1 + "&" + p2)
                .orElse("");

        return createUrl(url, endpoint)
                + (paramsString.isEmpty() ? "" : "?" + paramsString);
    }

    private String createUrl(final String url, final HubEndpoint endpoint) {
        // Avoids a doubled slash: bases x and x/ both give x/module.
        return url.endsWith("/") ? url + endpoint : url + "/" + endpoint;
    }

    private FlowyCredentialValues getFlowyCredentialValues(
            final ModuleEntity moduleEntity,
            final ModuleLoadDirection moduleLoadDirection
    ) {
        // Both a credential name and a load direction equal to the requested one are needed, so a
        // module linked for DOWNLOAD cannot be uploaded and one linked for UPLOAD cannot be
        // updated.
        if (Objects.nonNull(moduleEntity.getLoadCredentialName())
                && moduleLoadDirection.equals(moduleEntity.getLoadDirection())
        ) {
            // Looked up by name only; the inactive check below still applies.
            return getFlowyCredentialValues(processCredentialRepository.findByName(moduleEntity.getLoadCredentialName())
                    .orElseThrow(() -> new HttpBadRequestException("Process credential was not found")));
        }
        throw new HttpBadRequestException("Wrong module load direction");
    }

    private FlowyCredentialValues getFlowyCredentialValues(final ProcessCredentialEntity processCredentialEntity) {
        // Only INACTIVE is refused; any other status, null included, passes.
        if (ActiveStatus.INACTIVE.equals(processCredentialEntity.getStatus())) {
            throw new HttpBadRequestException("Process credential is not active");
        }
        return credentialsSecurity.getValues(processCredentialEntity, FlowyCredentialValues.class);
    }

    private FlowyCredentialValues getFlowyCredentialValues(final long processCredentialId) {
        // The lookup is limited to FLOWY credentials, so an id of another type reads as not found.
        final var processCredentialEntity = processCredentialRepository
                .findByIdAndType(processCredentialId, ProcessCredentialType.FLOWY)
                .orElseThrow(() -> new HttpBadRequestException("Process credential was not found"));
        return getFlowyCredentialValues(processCredentialEntity);
    }

    /**
     * Sets DOWNLOAD direction, credential name and remote id on the module with that name and
     * saves it; with no such module it does nothing.
     */
    private void updateModule(final String moduleName, final String loadCredentialName, final Long moduleId) {
        moduleRepository.findByName(moduleName).ifPresent(moduleEntity -> {
            moduleEntity.setLoadDirection(ModuleLoadDirection.DOWNLOAD);
            moduleEntity.setLoadCredentialName(loadCredentialName);
            moduleEntity.setRemoteId(moduleId);
            moduleRepository.save(moduleEntity);
        });
    }

    /**
     * Unwraps data.body of the reply into a generic map; a reply without a body is refused as an
     * invalid hub response.
     */
    private Map<String, Object> getFlowyResponseBody(final ResponseEntity<FlowyResponse<TriggerRestResponse>> response) {
        final var body = response.getBody();
        if (Objects.nonNull(body)) {
            return objectMapper.convertValue(body.getData().getBody(), new TypeReference<Map<String, Object>>() {
            });
        }
        throw new HttpBadRequestException("Invalid Module Hub response");
    }

    private ResponseEntity<FlowyResponse<TriggerRestResponse>> exchange(
            final FlowyCredentialValues values,
            final long moduleId) throws JsonProcessingException {
        // Shared by getModule and downloadModule: both fetch <base>/module?id=<moduleId>.
        final var params = Map.<String, Object>of("id", moduleId);
        return exchange(createUrl(values.getUrl(), MODULE, params), values);
    }

    private ResponseEntity<FlowyResponse<TriggerRestResponse>> exchange(
            final String url,
            final FlowyCredentialValues values
    ) throws JsonProcessingException {
        final var headers = prepareHeaders(values);
        try {
            // The URL is passed as a URI so RestTemplate does not encode the already encoded query
            // a second time; the reply type is inferred from the return type.
            return restTemplate.exchange(URI.create(url),
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    new ParameterizedTypeReference<>() {
                    });
        } catch (HttpStatusCodeException exception) {
            throw createBadGatewayException(url, exception);
        }
    }


    /**
     * POSTs any body with the given headers and returns the reply as a JSON tree; login reads its
     * token from it, and the other callers drop it.
     */
    private ResponseEntity<JsonNode> exchange(final String url, final Object httpBody, final HttpHeaders headers) throws JsonProcessingException {
        try {
            return restTemplate.exchange(url,
                    HttpMethod.POST,
                    new HttpEntity<>(httpBody, headers),
                    JsonNode.class);
        } catch (HttpStatusCodeException exception) {
            throw createBadGatewayException(url, exception);
        }
    }

    private HttpException createBadGatewayException(final String url, final HttpStatusCodeException exception) throws JsonProcessingException {
        // If the hub's error body is not valid JSON, the parsing exception propagates in place of
        // the 502.
        final FlowyResponse<Object> response = objectMapper.readValue(exception.getResponseBodyAsString(), new TypeReference<>() {
        });
        // The 502 carries the failing URL and the parsed hub reply as its ServerError detail.
        return new HttpException(HttpStatus.BAD_GATEWAY, HttpStatus.BAD_GATEWAY.getReasonPhrase(), new ServerError(url, response));
    }
}

/*
 * Carries out the single command chosen in the properties. ENCRYPT and DECRYPT work only on local
 * files through the AesEncryptor. Every other command first asks the console for any missing
 * credentials, then logs in to get a token, then calls the server with RestTemplate. Login stores
 * the token in a field that prepareHeaders adds to every later request, so login must run before
 * any server call. Resources are found by name through getResourceByName, and file content is read
 * and written as JSON with the ObjectMapper.
 */
package at.lorrorix.flowy.cli.services;

import at.lorrorix.flowy.cli.FlowyCliProperties;
import at.lorrorix.flowy.cli.enums.Command;
import at.lorrorix.flowy.cli.exceptions.FlowyUtilException;
import at.lorrorix.flowy.core.components.AesEncryptor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@RequiredArgsConstructor
public final class CommandService {

    private static final Logger log = LoggerFactory.getLogger(CommandService.class);

    private final ObjectMapper objectMapper;
    private final FlowyCliProperties flowyCliProperties;
    private final RestTemplate restTemplate;
    private final AesEncryptor aesEncryptor;

    /**
     * Set only by login and read only by prepareHeaders. It stays null if the login response had
     * no body.
     */
    private String xAuthToken;

    /**
     * Reads credentials from standard input. checkUsernameAndPassword closes it after prompting.
     */
    private final Scanner scanner = new Scanner(System.in);

    @SneakyThrows
    public void execute() {
        // ENCRYPT and DECRYPT need no server and no login, so they are handled before the switch.
        // They are also the only commands that read the security settings, and the switch covers
        // every other command.
        if (Command.ENCRYPT.equals(flowyCliProperties.getCommand())
                || Command.DECRYPT.equals(flowyCliProperties.getCommand())
        ) {
            // The whole input file becomes one string with its line breaks removed (see
            // readFromFile), so multi-line content is joined before it is encrypted or decrypted.
            final String input = readFromFile(flowyCliProperties.getSecurity().getInputFile());
            final String output = Command.ENCRYPT.equals(flowyCliProperties.getCommand())
                    ? this.aesEncryptor.encrypt(input)
                    : this.aesEncryptor.decrypt(input);
            writeToFile(output, flowyCliProperties.getSecurity().getOutputFile());
        } else {
            // Credentials must be complete before login. Login must come before the switch because
            // every handler's requests carry the token that login stores.
            this.checkUsernameAndPassword();
            this.login();

            switch (flowyCliProperties.getCommand()) {
                case EXPORT_RESOURCE -> this.exportResource();
                case INSERT_IMPORT_RESOURCE -> this.insertImportResource();
                case UPDATE_IMPORT_RESOURCE -> this.updateImportResource();
                case EXPORT_MODULE -> this.exportModule();
                case IMPORT_MODULE -> this.importModule();
                case UPDATE_FRONTEND_SETTING -> this.updateFrontendSetting();
            }
        }
    }

    /**
     * Reads the file line by line and joins the lines with no separator, so "ab\ncd" yields
     * "abcd". It uses the platform default charset, and closing the reader also closes the
     * underlying file stream.
     */
    private String readFromFile(final String filename) throws IOException {
        final File fn = new File(filename);
        final InputStream inputStream = new FileInputStream(fn);
        final StringBuilder resultStringBuilder = new StringBuilder();
        try (var br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                resultStringBuilder.append(line);
            }
        }
        return resultStringBuilder.toString();
    }

    /**
     * Replaces any existing file content with the given string, using the platform default
     * charset.
     */
    public void writeToFile(final String content, final String filename) throws IOException {
        final var writer = new BufferedWriter(new FileWriter(filename));
        writer.write(content);
        writer.close();
    }

    @SneakyThrows
    private void exportResource() {
        // Writes the first match of a name search to flowy.file as JSON. With no match it only
        // logs, and the file is left untouched.
        final Optional<JsonNode> jsonNodeOptional = this.getResourceByName(this.flowyCliProperties.getResourceName());

        if (jsonNodeOptional.isPresent()) {
            final JsonNode jsonNode = jsonNodeOptional.get();
            this.objectMapper.writeValue(new File(flowyCliProperties.getFile()), jsonNode);
            log.info("Data was successfully exported [{}]", jsonNode);
        } else {
            log.info("Resource was not found");
        }
    }

    /**
     * Reads the file as a JSON object and applies the overrides, given as "field=value" pairs.
     */
    private ObjectNode readFileWithOverrides() throws IOException {
        // The file must hold a JSON object, because it is read as an ObjectNode.
        final ObjectNode objectNode = this.objectMapper.readValue(new File(this.flowyCliProperties.getFile()), ObjectNode.class);
        this.flowyCliProperties.getOverrides().forEach(override -> {
            // Entries without '=' are skipped silently. Splitting with limit 2 keeps any later '='
            // in the value, so "name=a=b" sets name to "a=b". Values are always stored as JSON
            // strings, so "id=5" sets id to the text "5" and replaces any existing field of that
            // name.
            if (override.contains("=")) {
                final var fieldAndValue = override.split("=", 2);
                final String field = fieldAndValue[0];
                final String value = fieldAndValue[1];
                objectNode.put(field, value);
            }
        });
        return objectNode;
    }

    @SneakyThrows
    private void insertImportResource() {
        final ObjectNode objectNode = readFileWithOverrides();

        // POSTs the file content, with overrides applied, to the resource path to create the
        // resource. The response body is only logged.
        final ResponseEntity<JsonNode> responseEntity = restTemplate.exchange(
                flowyCliProperties.getBaseUrl() + flowyCliProperties.getResourcePath(),
                HttpMethod.POST,
                new HttpEntity<>(objectNode, prepareHeaders()),
                JsonNode.class
        );

        log.info("Data was successfully imported [{}]", responseEntity.getBody());
    }

    @SneakyThrows
    private void updateImportResource() {
        final ObjectNode objectNode = readFileWithOverrides();

        // The file's name field, after overrides, is what gets searched, so the file must contain
        // a name field. The search only decides whether the PUT happens: the PUT URL uses the id
        // from the file itself, not the id of the resource that was found.
        final Optional<JsonNode> resourceOptional = this.getResourceByName(objectNode.get("name").asText());

        // With no match there is no update and no log message.
        if (resourceOptional.isPresent()) {
            final ResponseEntity<JsonNode> responseEntity = restTemplate.exchange(
                    flowyCliProperties.getBaseUrl() + flowyCliProperties.getResourcePath() + "/" + objectNode.get("id").asText(),
                    HttpMethod.PUT,
                    new HttpEntity<>(objectNode, prepareHeaders()),
                    JsonNode.class
            );

            log.info("Data was successfully imported [{}]", responseEntity.getBody());
        }
    }

    @SneakyThrows
    private void exportModule() {
        final Optional<JsonNode> jsonNodeOptional = this.getResourceByName(this.flowyCliProperties.getResourceName());

        if (jsonNodeOptional.isPresent()) {
            // The module's numeric id from the search result goes into the export URL; for
            // example, id 7 gives <resourcePath>/7/export.
            final long moduleId = jsonNodeOptional.get().get("id").asLong();

            final ResponseEntity<JsonNode> responseEntity = this.restTemplate.exchange(
                    flowyCliProperties.getBaseUrl() + flowyCliProperties.getResourcePath() + "/" + moduleId + "/export",
                    HttpMethod.GET,
                    new HttpEntity<>(prepareHeaders()),
                    JsonNode.class
            );

            if (Objects.nonNull(responseEntity.getBody())) {
                // Only the data field of the export response is written to flowy.file. A null body
                // writes nothing.
                final JsonNode resources = responseEntity.getBody().get("data");
                objectMapper.writeValue(new File(flowyCliProperties.getFile()), resources);
                log.info("Data was successfully exported [{}]", resources);
            }
        } else {
            log.info("Resource was not found");
        }
    }

    @SneakyThrows
    private void importModule() {
        // Keeps the token header and sets the content type to multipart. The file named by
        // flowy.file is sent as the part called "file".
        final HttpHeaders httpHeaders = prepareHeaders();
        httpHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

        final MultiValueMap<String, Object> httpBody = new LinkedMultiValueMap<>();
        final FileSystemResource file = new FileSystemResource(flowyCliProperties.getFile());
        httpBody.add("file", file);

        final ResponseEntity<JsonNode> responseEntity = this.restTemplate.exchange(
                flowyCliProperties.getBaseUrl() + flowyCliProperties.getResourcePath() + "/import",
                HttpMethod.POST,
                new HttpEntity<>(httpBody, httpHeaders),
                JsonNode.class
        );

        if (Objects.nonNull(responseEntity.getBody())) {
            final JsonNode resources = responseEntity.getBody().get("data");
            log.info("Data was successfully imported [{}]", resources);
        }
    }

    @SneakyThrows
    private void updateFrontendSetting() {
        // The body is serialized to a JSON string before sending and the content type is set
        // explicitly, so the server receives the {"values": {...}} object that getBody builds.
        final Map<String, Object> httpBody = this.getBody();
        final HttpHeaders httpHeaders = this.prepareHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);

        final ResponseEntity<JsonNode> responseEntity = this.restTemplate.exchange(
                flowyCliProperties.getBaseUrl() + flowyCliProperties.getFrontendSettingPath(),
                HttpMethod.PUT,
                new HttpEntity<>(new ObjectMapper().writeValueAsString(httpBody), httpHeaders),
                JsonNode.class
        );

        if (Objects.nonNull(responseEntity.getBody())) {
            final JsonNode resources = responseEntity.getBody().get("data");
            log.info("Setting was successfully updated [{}]", resources);
        }
    }

    @SneakyThrows
    private Map<String, Object> getBody() {
        // Only six known keys are copied from the settings file, and all other keys are ignored. A
        // key whose value is not text (a number, null or object) is copied as null, because
        // textValue returns null for such nodes. For example, a file with baseUrlRest "x" and one
        // unknown key gives {"values": {"baseUrlRest": "x"}}.
        final ObjectNode objectNode = objectMapper.readValue(new File(flowyCliProperties.getFile()), ObjectNode.class);

        final var values = new HashMap<String, String>();

        if (objectNode.get("baseUrlRest") != null) {
            values.put("baseUrlRest", objectNode.get("baseUrlRest").textValue());
        }

        if (objectNode.get("logServerUrl") != null) {
            values.put("logServerUrl", objectNode.get("logServerUrl").textValue());
        }

        if (objectNode.get("defaultLocale") != null) {
            values.put("defaultLocale", objectNode.get("defaultLocale").textValue());
        }

        if (objectNode.get("setPasswordUrl") != null) {
            values.put("setPasswordUrl", objectNode.get("setPasswordUrl").textValue());
        }

        if (objectNode.get("metricServerUrl") != null) {
            values.put("metricServerUrl", objectNode.get("metricServerUrl").textValue());
        }

        if (objectNode.get("visualisationServerUrl") != null) {
            values.put("visualisationServerUrl", objectNode.get("visualisationServerUrl").textValue());
        }

        return Map.of("values", values);
    }

    /**
     * Searches the resource path with a name query parameter and takes the first element of
     * data.items. Its name is not compared with the one asked for. An empty items array or a null
     * body gives an empty Optional.
     */
    private Optional<JsonNode> getResourceByName(final String name) {
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromHttpUrl(flowyCliProperties.getBaseUrl() + flowyCliProperties.getResourcePath())
                .queryParam("name", name);

        final ResponseEntity<JsonNode> responseEntity = this.restTemplate.exchange(
                uriComponentsBuilder.toUriString(),
                HttpMethod.GET,
                new HttpEntity<>(prepareHeaders()),
                JsonNode.class
        );

        if (Objects.nonNull(responseEntity.getBody())) {
            final JsonNode list = responseEntity.getBody().get("data").get("items");
            return StreamSupport.stream(list.spliterator(), false)
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    /**
     * Prompts only for values that are missing or empty in the properties. An empty answer throws
     * FlowyUtilException. Otherwise the answer is stored in the shared properties object, where
     * login reads it.
     */
    private void checkUsernameAndPassword() {
        if (!StringUtils.hasLength(flowyCliProperties.getUsername())) {
            System.out.print("Username: ");
            final String username = this.scanner.nextLine();

            if (!StringUtils.hasLength(username)) {
                throw new FlowyUtilException("Username can't be empty");
            } else {
                this.flowyCliProperties.setUsername(username);
            }
        }

        if (!StringUtils.hasLength(flowyCliProperties.getPassword())) {
            System.out.print("Password: ");
            final String password = this.scanner.nextLine();

            if (!StringUtils.hasLength(password)) {
                throw new FlowyUtilException("Password can't be empty");
            } else {
                this.flowyCliProperties.setPassword(password);
            }
        }

        // Closing the scanner also closes System.in, so no further console input is possible in
        // this run.
        this.scanner.close();
    }

    /**
     * POSTs the username as "email" and the password as JSON to <baseUrl>/login, then keeps
     * data.authToken from the response as the token. If the body is null, the token is left
     * unchanged.
     */
    private void login() {
        final Map<String, String> body = new HashMap<>();

        body.put("email", flowyCliProperties.getUsername());
        body.put("password", flowyCliProperties.getPassword());

        final ResponseEntity<JsonNode> responseEntity = this.restTemplate.exchange(
                flowyCliProperties.getBaseUrl() + "/login",
                HttpMethod.POST,
                new HttpEntity<>(body, new HttpHeaders()),
                JsonNode.class
        );

        if (Objects.nonNull(responseEntity.getBody())) {
            xAuthToken = responseEntity.getBody().get("data").get("authToken").asText();
        }
    }

    /**
     * Builds a new header set for each request, so callers such as importModule can add a content
     * type without affecting other requests.
     */
    private HttpHeaders prepareHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        headers.add("x-auth-token", xAuthToken);

        return headers;
    }
}

/*
 * Runs CLI commands through the application's own CommandService and checks the files it writes,
 * the log lines it prints and the HTTP requests it sends. All tests share one FakeAdmin server and
 * one temporary directory, both created when the class loads. The directory therefore exists
 * before Spring calls the dynamic property source and starts the context, which runs one ENCRYPT
 * at startup. Before each test, reset clears the server and the mutable properties bean. The test
 * then sets its command through the security or server helper and calls execute. Console input
 * comes from a Scanner over a fixed string, so credential prompts read scripted lines instead of
 * blocking on System.in.
 */
package at.lorrorix.flowy.cli.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import at.lorrorix.flowy.cli.FlowyCliApplication;
import at.lorrorix.flowy.cli.FlowyCliProperties;
import at.lorrorix.flowy.cli.enums.Command;
import at.lorrorix.flowy.cli.exceptions.FlowyUtilException;
import at.lorrorix.flowy.core.components.AesEncryptor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Each command through the CommandService of the application's context; the server commands
 * against {@link FakeAdmin}. The properties bean is set per test, as flowy.* would set it.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class CommandServiceTest {

    /**
     * Used for the startup ENCRYPT and every security test; the assertions build their own
     * AesEncryptor from it, so it must match the value registered as flowy.security.password.
     */
    private static final String SECURITY_PASSWORD = "file password";
    /**
     * Static, so the server runs for the whole class and is stopped once in stopAdmin; its random
     * port is pushed into the properties bean per test rather than registered as a property.
     */
    private static final FakeAdmin ADMIN = startAdmin();
    /**
     * Files stay here across tests, so each test uses its own file names; otherwise a leftover
     * file could fail another test's doesNotExist check.
     */
    private static final Path DIR = createDir();

    /**
     * A singleton bean whose scanner field the console helper replaces, so that change stays in
     * place until the next reset.
     */
    @Autowired
    private CommandService commandService;

    /**
     * The bean CommandService reads; the tests expect setters called here to take effect on the
     * next execute call.
     */
    @Autowired
    private FlowyCliProperties properties;

    /**
     * Used only to run the application's entry point and see how it reports a failure.
     */
    @Autowired
    private FlowyCliApplication application;

    /**
     * Compares written JSON as trees, so key order and whitespace in the files don't matter.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The application runs flowy.command once at start: an ENCRYPT of a small file here.
     */
    @DynamicPropertySource
    static void startupCommand(final DynamicPropertyRegistry registry) throws IOException {
        // Spring calls this before the context starts, and the startup run reads this file then,
        // so it has to be written here rather than in a test.
        final Path input = Files.writeString(DIR.resolve("startup.txt"), "started");
        // These bind to the properties bean; later tests overwrite command and the security file
        // paths through setters, but the password stays as registered.
        registry.add("flowy.command", () -> "ENCRYPT");
        registry.add("flowy.security.password", () -> SECURITY_PASSWORD);
        registry.add("flowy.security.input-file", input::toString);
        registry.add("flowy.security.output-file", () -> DIR.resolve("startup.enc").toString());
    }

    @BeforeEach
    void reset() {
        // Empties the recorded requests so indexes such as get(1) count from this test's own login
        // call.
        ADMIN.reset();
        properties.setShowErrorStacktrace(false);
        // The server's port is only known at run time, so the base URL is set here.
        properties.setBaseUrl(ADMIN.baseUrl());
        properties.setUsername(FakeAdmin.EMAIL);
        properties.setPassword(FakeAdmin.PASSWORD);
        // Cleared so a resource path, name or file set by a previous test can't leak into one that
        // doesn't set them.
        properties.setResourcePath(null);
        properties.setResourceName(null);
        properties.setFile(null);
        // A fresh mutable list; the insert test replaces it with its own.
        properties.setOverrides(new ArrayList<>());
        // A new empty Scanner per test, so no typed lines are left over from an earlier test.
        console("");
    }

    @AfterAll
    static void stopAdmin() {
        ADMIN.close();
    }

    @Test
    void startupRunEncryptedTheConfiguredFile() throws IOException {
        // Checks the output of the ENCRYPT that ran at context start, before any test method.
        assertThat(new AesEncryptor(SECURITY_PASSWORD).decrypt(Files.readString(DIR.resolve("startup.enc"))))
                .isEqualTo("started");
    }

    @Test
    void encryptWritesTextOnlyTheSamePasswordDecrypts() throws IOException {
        // The text holds a non-ASCII character, so the round trip also checks UTF-8 handling.
        final Path encrypted = security(Command.ENCRYPT, Files.writeString(DIR.resolve("plain.txt"), "user=flowy;password=s3cr€t"), "plain.enc");

        commandService.execute();

        final String content = Files.readString(encrypted);
        // The stored text must not show any part of the secret in clear.
        assertThat(content).doesNotContain("s3cr");
        assertThat(new AesEncryptor(SECURITY_PASSWORD).decrypt(content)).isEqualTo("user=flowy;password=s3cr€t");
        // A different password fails the GCM tag check, which AesEncryptor turns into
        // IllegalArgumentException.
        assertThatThrownBy(() -> new AesEncryptor("another password").decrypt(content))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void decryptGivesTheFileBack() throws IOException {
        // Encrypted with SECURITY_PASSWORD, the password the properties bean holds, so DECRYPT
        // succeeds.
        final Path input = Files.writeString(DIR.resolve("in.enc"), new AesEncryptor(SECURITY_PASSWORD).encrypt("line one"));
        final Path output = security(Command.DECRYPT, input, "in.txt");

        commandService.execute();

        assertThat(Files.readString(output)).isEqualTo("line one");
    }

    @Test
    void decryptWithWrongPasswordLogsTheErrorAndWritesNothing(final CapturedOutput output) throws IOException {
        // Encrypted with a password other than SECURITY_PASSWORD, so the DECRYPT in execute must
        // fail.
        final Path input = Files.writeString(DIR.resolve("other.enc"), new AesEncryptor("another password").encrypt("line one"));
        final Path decrypted = security(Command.DECRYPT, input, "other.txt");

        // execute itself lets the exception through; the log line is checked only after
        // application.run handles the same failure.
        assertThatThrownBy(commandService::execute).isInstanceOf(IllegalArgumentException.class);
        // How the application reports it: one log line, no stack trace.
        application.run(new String[0]);

        // showErrorStacktrace was set to false in reset, so only the exception's class and message
        // are expected in the output.
        assertThat(output).contains("Exception: Decryption failed: wrong password or damaged encrypted text");
        // Checked after both runs: neither failed decryption may leave an output file.
        assertThat(decrypted).doesNotExist();
    }

    @Test
    void exportResourceWritesTheResourceFoundByName() throws IOException {
        // Two resources, so the export has to choose id 7 by name and skip "order".
        ADMIN.add("/validation-rule", "{\"id\":7,\"name\":\"customer\",\"fields\":[{\"name\":\"email\",\"isRequired\":true,\"dataType\":\"STRING\"}]}");
        ADMIN.add("/validation-rule", "{\"id\":8,\"name\":\"order\",\"fields\":[]}");
        server(Command.EXPORT_RESOURCE, "/validation-rule", "customer", DIR.resolve("customer.json"));

        commandService.execute();

        assertThat(objectMapper.readTree(DIR.resolve("customer.json").toFile()))
                .isEqualTo(objectMapper.readTree("{\"id\":7,\"name\":\"customer\",\"fields\":[{\"name\":\"email\",\"isRequired\":true,\"dataType\":\"STRING\"}]}"));
        // Exactly two calls, login then one lookup by name; no further request is expected.
        assertThat(ADMIN.requests).hasSize(2);
        // The login body carries the credentials reset put into the properties bean.
        assertThat(ADMIN.requests.get(0).body()).contains("\"email\":\"admin@flowy.at\"", "\"password\":\"admin-secret\"");
        // The name travels raw in the query; the server matches names by case-insensitive
        // substring.
        assertThat(ADMIN.requests.get(1).query()).isEqualTo("name=customer");
        // The token from the login response must come back as the x-auth-token header.
        assertThat(ADMIN.requests.get(1).token()).isEqualTo(FakeAdmin.TOKEN);
    }

    @Test
    void exportResourceOfUnknownNameWritesNoFile(final CapturedOutput output) throws IOException {
        ADMIN.add("/validation-rule", "{\"id\":7,\"name\":\"customer\",\"fields\":[]}");
        // "invoice" matches no stored name, so the lookup returns an empty page.
        server(Command.EXPORT_RESOURCE, "/validation-rule", "invoice", DIR.resolve("invoice.json"));

        commandService.execute();

        // execute returns normally here; the missing resource is only logged.
        assertThat(output).contains("Resource was not found");
        assertThat(DIR.resolve("invoice.json")).doesNotExist();
    }

    @Test
    void insertImportResourcePostsTheFileWithTheOverrides() throws IOException {
        ADMIN.add("/validation-rule", "{\"id\":7,\"name\":\"customer\",\"fields\":[]}");
        final Path file = Files.writeString(DIR.resolve("insert.json"), "{\"id\":7,\"name\":\"customer\",\"fields\":[{\"name\":\"email\"}]}");
        // No resource name: the insert takes the resource from the file.
        server(Command.INSERT_IMPORT_RESOURCE, "/validation-rule", null, file);
        // "comment=a=b" must split at the first '=' only, so its value is "a=b"; "note=" must set
        // an empty string.
        properties.setOverrides(List.of("name=customer-copy", "ignored", "comment=a=b", "note="));

        commandService.execute();

        // Index 1, because index 0 is the login; the insert posts without a lookup first.
        final FakeAdmin.Request post = ADMIN.requests.get(1);
        assertThat(post.method()).isEqualTo("POST");
        assertThat(post.path()).isEqualTo("/validation-rule");
        // The override replaced the name read from the file.
        assertThat(objectMapper.readTree(post.body()).get("name").asText()).isEqualTo("customer-copy");
        assertThat(objectMapper.readTree(post.body()).get("comment").asText()).isEqualTo("a=b");
        assertThat(objectMapper.readTree(post.body()).get("note").asText()).isEmpty();
        // The POST added a second entry with a new server id, so both the original and the copy
        // are stored.
        assertThat(ADMIN.resources.get("/validation-rule")).extracting(node -> node.get("name").asText())
                .containsExactly("customer", "customer-copy");
    }

    @Test
    void updateImportResourcePutsTheFileToTheResourceOfItsName() throws IOException {
        ADMIN.add("/validation-rule", "{\"id\":7,\"name\":\"customer\",\"fields\":[]}");
        final Path file = Files.writeString(DIR.resolve("update.json"), "{\"id\":7,\"name\":\"customer\",\"fields\":[{\"name\":\"phone\"}]}");
        // No resource name: the update finds its target by the name inside the file.
        server(Command.UPDATE_IMPORT_RESOURCE, "/validation-rule", null, file);

        commandService.execute();

        // The id in the PUT path comes from the lookup, here 7.
        assertThat(ADMIN.requests).extracting(FakeAdmin.Request::method, FakeAdmin.Request::path)
                .containsExactly(
                        org.assertj.core.groups.Tuple.tuple("POST", "/login"),
                        org.assertj.core.groups.Tuple.tuple("GET", "/validation-rule"),
                        org.assertj.core.groups.Tuple.tuple("PUT", "/validation-rule/7"));
        // The server replaced the stored entry with the PUT body, so the new field list is
        // visible.
        assertThat(ADMIN.resources.get("/validation-rule").get(0).get("fields").get(0).get("name").asText())
                .isEqualTo("phone");
    }

    @Test
    void exportModuleWritesTheExportData() throws IOException {
        // Id 3 ties the name lookup to the export path checked below.
        ADMIN.add("/module", "{\"id\":3,\"name\":\"shop\",\"version\":\"1.2\"}");
        server(Command.EXPORT_MODULE, "/module", "shop", DIR.resolve("shop.json"));

        commandService.execute();

        final JsonNode export = objectMapper.readTree(DIR.resolve("shop.json").toFile());
        assertThat(export.get("name").asText()).isEqualTo("shop");
        assertThat(export.get("version").asText()).isEqualTo("1.2");
        // This rule comes from the server's fixed export answer, not from stored resources.
        assertThat(export.get("resources").get("validationRules").get(0).get("name").asText()).isEqualTo("customer");
        // The file holds the export itself, not the response envelope with its data field.
        assertThat(export.has("data")).isFalse();
        // The third request, after login and the name lookup.
        assertThat(ADMIN.requests.get(2).path()).isEqualTo("/module/3/export");
    }

    @Test
    void importModuleUploadsTheFileAsMultipartPart(final CapturedOutput output) throws IOException {
        // Holds name, version and resources, all of which the server's import requires.
        final String module = "{\"name\":\"shop\",\"version\":\"1.2\",\"descriptions\":[],\"resources\":{\"processes\":[]}}";
        server(Command.IMPORT_MODULE, "/module", null, Files.writeString(DIR.resolve("import.json"), module));

        commandService.execute();

        final FakeAdmin.Request upload = ADMIN.requests.get(1);
        assertThat(upload.path()).isEqualTo("/module/import");
        // The server answers 415 to any other content type.
        assertThat(upload.contentType()).startsWith("multipart/form-data");
        // The file content must arrive unchanged in a part named "file".
        assertThat(upload.body()).contains("name=\"file\"", module);
        // The service is expected to log the server's import result as JSON.
        assertThat(output).contains("Data was successfully imported", "\"name\":\"shop\"", "\"type\":\"MODULE\"");
    }

    @Test
    void updateFrontendSettingSendsTheKnownValuesWithCredentialsFromTheConsole() throws IOException {
        final Path file = Files.writeString(DIR.resolve("frontend.json"),
                "{\"baseUrlRest\":\"http://localhost:8080\",\"setPasswordUrl\":\"http://localhost/set-password\",\"defaultLocale\":\"de\",\"other\":\"x\"}");
        // No resource path or name; the command uses the setting endpoint only.
        server(Command.UPDATE_FRONTEND_SETTING, null, null, file);
        // An empty username and a null password both count as missing, so the service prompts for
        // both.
        properties.setUsername("");
        properties.setPassword(null);
        // Two lines, username first, then password, in the order of the prompts.
        console(FakeAdmin.EMAIL + "\n" + FakeAdmin.PASSWORD + "\n");

        commandService.execute();

        final FakeAdmin.Request put = ADMIN.requests.get(1);
        assertThat(put.method()).isEqualTo("PUT");
        assertThat(put.path()).isEqualTo("/global-setting/frontend");
        assertThat(put.contentType()).startsWith("application/json");
        // Only the three known keys are sent, wrapped in "values"; "other" must be dropped.
        assertThat(objectMapper.readTree(put.body())).isEqualTo(objectMapper.readTree(
                "{\"values\":{\"baseUrlRest\":\"http://localhost:8080\",\"setPasswordUrl\":\"http://localhost/set-password\",\"defaultLocale\":\"de\"}}"));
        // The server stored what the PUT sent.
        assertThat(ADMIN.frontendSetting.get("defaultLocale").asText()).isEqualTo("de");
    }

    @Test
    void emptyUsernameAtThePromptStopsBeforeLogin() {
        server(Command.EXPORT_RESOURCE, "/validation-rule", "customer", DIR.resolve("never.json"));
        // A null username and an empty typed line must stop the command.
        properties.setUsername(null);
        console("\n");

        assertThatThrownBy(commandService::execute)
                .isInstanceOf(FlowyUtilException.class)
                .hasMessage("Username can't be empty");
        // Not even the login request may be sent.
        assertThat(ADMIN.requests).isEmpty();
    }

    @Test
    void emptyPasswordAtThePromptStopsBeforeLogin() {
        server(Command.EXPORT_MODULE, "/module", "shop", DIR.resolve("never.json"));
        // Username stays as set in reset, so only the password is prompted for, and the empty line
        // is rejected.
        properties.setPassword("");
        console("\n");

        assertThatThrownBy(commandService::execute)
                .isInstanceOf(FlowyUtilException.class)
                .hasMessage("Password can't be empty");
        assertThat(ADMIN.requests).isEmpty();
    }

    /**
     * Sets the command and both file paths, then returns the output path for the assertions.
     */
    private Path security(final Command command, final Path input, final String output) {
        properties.setCommand(command);
        properties.getSecurity().setInputFile(input.toString());
        properties.getSecurity().setOutputFile(DIR.resolve(output).toString());
        return DIR.resolve(output);
    }

    /**
     * The resource path and name may be null, but file may not, since its string form is stored.
     */
    private void server(final Command command, final String resourcePath, final String resourceName, final Path file) {
        properties.setCommand(command);
        properties.setResourcePath(resourcePath);
        properties.setResourceName(resourceName);
        properties.setFile(file.toString());
    }

    /**
     * What the user types at the console prompt (the service reads System.in otherwise).
     */
    private void console(final String typed) {
        // Goes by the private field name "scanner"; renaming that field breaks this at run time,
        // not at compile time.
        ReflectionTestUtils.setField(commandService, "scanner",
                new Scanner(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8))));
    }

    private static FakeAdmin startAdmin() {
        try {
            // Wrapped because a static field initializer can't throw a checked exception.
            return new FakeAdmin();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Path createDir() {
        try {
            return Files.createTempDirectory("flowy-cli");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

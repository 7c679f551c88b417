/*
 * Runs FTP and SSH process steps against two servers that the class starts in @BeforeAll. One is
 * an Apache FtpServer rooted at ftpRoot; the other is an Apache MINA SSHD server whose SFTP
 * subsystem is rooted at sftpRoot and whose commands run through a local process shell. Both bind
 * to free loopback ports: the FTP port is read back from its listener, and the SSH port comes from
 * sshServer.getPort. The same FILE_STEPS definition runs once per protocol with a credential of
 * the matching type. assertFileSteps then checks both the stored step results and the files left
 * in the temp root, so both protocols must give the same results.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * FTP against Apache FtpServer; SFTP and SSH against an Apache MINA SSHD server (password login,
 * commands run by the server's shell).
 */
class RemoteShellAndFileStepsTest extends StepTestSupport {

    @TempDir
    static Path ftpRoot;

    /**
     * Root of the SSHD virtual file system, so SFTP paths such as /in map to directories under
     * this folder.
     */
    @TempDir
    static Path sftpRoot;

    private static FtpServer ftpServer;
    private static int ftpPort;
    private static SshServer sshServer;

    @BeforeAll
    static void startServers() throws Exception {
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        // The user manager holds the single test user; save registers it before the manager is
        // handed to the factory.
        final var userManager = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser user = new BaseUser();
        user.setName("ftp-user");
        user.setPassword("ftp-pw");
        user.setHomeDirectory(ftpRoot.toString());
        // Without WritePermission the user could only read, and the mkdir, upload, rename and
        // delete steps would be refused.
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        ftpServer = serverFactory.createServer();
        ftpServer.start();
        // The cast reaches the named listener, whose getPort gives the bound port, because 0 was
        // configured.
        ftpPort = ((DefaultFtpServer) ftpServer).getListener("default").getPort();

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(0);
        // Supplies a generated host key, so the server needs no key file prepared in advance.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this username and password pair can log in; the SFTP and SSH credentials the tests
        // create use exactly these values.
        sshServer.setPasswordAuthenticator((username, password, session) -> "ssh-user".equals(username) && "ssh-pw".equals(password));
        // Each exec request runs as a local process through a shell, so the SSH test's command
        // really executes on the test machine.
        sshServer.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        // Adds the SFTP subsystem to the server, so the SFTP credential can use the same server as
        // the SSH credential.
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sshServer.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        ftpServer.stop();
        // Passing true stops the server immediately instead of waiting for sessions to close.
        sshServer.stop(true);
    }

    /**
     * make directory, upload text, list, download, upload the downloaded file, rename, delete.
     */
    private static final String FILE_STEPS = """
            {"steps":[
              {"id":1,"name":"mkdir","type":"FTP","properties":{"action":"MAKE_DIRECTORY","fields":null,"credentialName":"%1$s","path":"/in","targetObject":"$.restResponse.body.mkdir"}},
              {"id":2,"name":"upload","type":"FTP","properties":{"action":"UPLOAD","fields":null,"credentialName":"%1$s","path":"/in/hello.txt","targetObject":"$.restRequest.requestBody.content"}},
              {"id":3,"name":"download","type":"FTP","properties":{"action":"DOWNLOAD","fields":null,"credentialName":"%1$s","path":"/in/hello.txt","targetObject":"$.downloaded"}},
              {"id":4,"name":"copy","type":"FTP","properties":{"action":"UPLOAD","fields":null,"credentialName":"%1$s","path":"/in/copy.txt","targetObject":"$.downloaded"}},
              {"id":5,"name":"rename","type":"FTP","properties":{"action":"RENAME","credentialName":"%1$s","path":"/in/renamed.txt","fields":{"oldPath":"/in/copy.txt"},"targetObject":"$.restResponse.body.renamed"}},
              {"id":6,"name":"delete","type":"FTP","properties":{"action":"DELETE","fields":null,"credentialName":"%1$s","path":"/in/hello.txt","targetObject":"$.restResponse.body.deleted"}},
              {"id":7,"name":"list","type":"FTP","properties":{"action":"LIST","fields":null,"credentialName":"%1$s","path":"/in","targetObject":"$.restResponse.body.list"}}
            ]}""";

    /**
     * Checks the results of FILE_STEPS for either protocol: mkdir, rename and delete report true,
     * the final LIST sees only renamed.txt, and root holds the renamed copy but no hello.txt.
     */
    private void assertFileSteps(final JsonNode body, final Path root) throws Exception {
        assertThat(body.at("/mkdir").asBoolean()).isTrue();
        assertThat(body.at("/renamed").asBoolean()).isTrue();
        assertThat(body.at("/deleted").asBoolean()).isTrue();
        // Exactly one entry is left in /in: step 6 deleted hello.txt and step 5 renamed copy.txt,
        // so the list in step 7 shows only renamed.txt.
        assertThat(body.at("/list")).hasSize(1);
        assertThat(body.at("/list/0/name").asText()).isEqualTo("renamed.txt");
        // 11 is the byte length of "hello world", the content uploaded in step 2, downloaded in
        // step 3 and uploaded again as the copy in step 4.
        assertThat(body.at("/list/0/size").asInt()).isEqualTo(11);
        assertThat(body.at("/list/0/isFolder").asBoolean()).isFalse();
        assertThat(Files.exists(root.resolve("in/hello.txt"))).isFalse();
        assertThat(Files.readString(root.resolve("in/renamed.txt"), StandardCharsets.UTF_8)).isEqualTo("hello world");
    }

    @Test
    void ftpStepManagesFilesOnFtpServer() throws Exception {
        // The port is passed as an int, and the login pair matches the FTP user created in
        // startServers.
        final String credential = createCredential(ProcessCredentialType.FTP, Map.of(
                "host", "127.0.0.1", "port", ftpPort, "username", "ftp-user", "password", "ftp-pw"), "password");

        // formatted fills every %1$s with the credential name, so all seven steps use the same
        // connection.
        assertFileSteps(run(FILE_STEPS.formatted(credential), """
                {"content":"hello world"}"""), ftpRoot);

        // a relative path is resolved from the working directory the parent check leaves unchanged
        run("""
                {"steps":[{"id":1,"name":"upload","type":"FTP","properties":{"action":"UPLOAD","fields":null,"credentialName":"%s",
                  "path":"in/relative.txt","targetObject":"$.restRequest.requestBody.content"}}]}""".formatted(credential), """
                {"content":"hi"}""");
        // in/relative.txt lands under ftpRoot/in, the directory that the mkdir step of FILE_STEPS
        // created earlier in this test.
        assertThat(Files.readString(ftpRoot.resolve("in/relative.txt"), StandardCharsets.UTF_8)).isEqualTo("hi");
    }

    @Test
    void ftpStepManagesFilesOnSftpServer() throws Exception {
        // The same FILE_STEPS run against SFTP; only the credential type, the port and the login
        // differ.
        final String credential = createCredential(ProcessCredentialType.SFTP, Map.of(
                "host", "127.0.0.1", "port", sshServer.getPort(), "username", "ssh-user", "password", "ssh-pw"), "password");

        assertFileSteps(run(FILE_STEPS.formatted(credential), """
                {"content":"hello world"}"""), sftpRoot);
    }

    @Test
    void sshStepRunsCommandAndStoresOutput() throws Exception {
        final String credential = createCredential(ProcessCredentialType.SSH, Map.of(
                "host", "127.0.0.1", "port", sshServer.getPort(), "username", "ssh-user", "password", "ssh-pw"), "password");

        // The command property is a path into the request body, so the command to run comes from
        // the request.
        final var body = run("""
                {"steps":[
                  {"id":1,"name":"ssh","type":"SSH","properties":{"credentialName":"%s","command":"$.restRequest.requestBody.command",
                    "timeout":5000,"targetObject":"$.restResponse.body.output"}}
                ]}""".formatted(credential), """
                {"command":"expr 6 * 7"}""");

        // The output is stored as the command printed it, with the trailing newline.
        assertThat(body.at("/output").asText()).isEqualTo("42\n");
    }
}

/*
 * Checks whether a stored set of process credentials really works by decrypting the request's
 * values and then opening a short-lived connection, or making one cheap call, against the target
 * service. Each probe method first decrypts through the private helper, then runs its probe inside
 * a try block, releases what it opened, and turns the outcome into a ProcessCredentialTest holding
 * a validity flag and, on failure, an error message. Decryption runs before the try block, so a
 * decryption failure leaves the method as an HttpBadRequestException instead of a failed result.
 * Most probe failures are logged and folded into the result rather than thrown.
 */
package at.lorrorix.flowy.admin.features.process_credential_test;

import at.lorrorix.flowy.admin.features.hub.HubService;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.components.MailSender;
import at.lorrorix.flowy.core.components.MongoClientManager;
import at.lorrorix.flowy.core.components.PaymentSensePac;
import at.lorrorix.flowy.core.components.Twilio;
import at.lorrorix.flowy.core.exceptions.BadCredentialException;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.helpers.JwtHelper;
import at.lorrorix.flowy.core.massaging.components.MqttClientManager;
import at.lorrorix.flowy.core.massaging.components.RabbitmqMessagingManager;
import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;
import at.lorrorix.flowy.core.massaging.models.KafkaCredentialValues;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;
import at.lorrorix.flowy.core.models.MongoDatabaseAndClient;
import at.lorrorix.flowy.core.models.credentials.values.AwsCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.FlowyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.ImapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JwtCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.MongodbCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OpenAICredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.MsGraphApiCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OutlookCalendarCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SlackCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.TwilioCredentialValues;
import at.lorrorix.flowy.core.slack.SlackException;
import at.lorrorix.flowy.core.slack.SlackSender;
import at.lorrorix.flowy.core.steps.chat_gpt.ChatGPT;
import at.lorrorix.flowy.core.steps.ftp.connection.FtpConnectionCreator;
import at.lorrorix.flowy.core.steps.ftp.connection.SftpConnectionCreator;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;
import at.lorrorix.flowy.core.steps.ldap.LdapConnectionCreator;
import at.lorrorix.flowy.core.services.MsGraphApiAuthService;
import at.lorrorix.flowy.core.steps.ssh.SshConnectionCreator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.springframework.ldap.NamingException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

@Slf4j
@Component
@RequiredArgsConstructor
class CredentialsTester {

    /**
     * Wait limit in seconds, used only by the JDBC isValid check and the Kafka topic listing;
     * other probes rely on their clients' own timeouts.
     */
    private static final int TIMEOUT_SECONDS = 1;
    /**
     * Collaborators injected through the constructor that Lombok generates for the final fields;
     * each builds a client or makes the call for one credential type.
     */
    private final MailSender mailSender;
    private final HubService hubService;
    /**
     * Used only by decrypt to turn a request's stored values into the typed credential object.
     */
    private final CredentialsSecurity credentialsSecurity;
    private final Twilio twilio;
    private final PaymentSensePac paymentSensePac;
    private final ChatGPT chatGPT;
    private final MsGraphApiAuthService msGraphApiAuthService;
    private final RabbitmqMessagingManager rabbitmqMessagingManager;
    private final MqttClientManager mqttClientManager;
    private final MongoClientManager mongoClientManager;
    private final LdapConnectionCreator ldapConnectionCreator;
    private final SftpConnectionCreator sftpConnectionCreator;
    private final FtpConnectionCreator ftpConnectionCreator;
    private final SshConnectionCreator sshConnectionCreator;
    private final SlackSender slackSender;
    /**
     * Used only to parse the decoded JWT payload in paymentSenseConnectE.
     */
    private final ObjectMapper objectMapper;

    /**
     * DriverManager picks the driver from the URL prefix; the connection is closed by
     * try-with-resources whether or not the check passes.
     */
    ProcessCredentialTest jdbc(final ProcessCredentialTestRequest<JdbcCredentialValues> request) {
        JdbcCredentialValues values = decrypt(request, JdbcCredentialValues.class);

        try (var c = DriverManager.getConnection(values.getUrl(), values.getUsername(), values.getPassword())) {
            // isValid can return false without throwing, which gives a failed result whose error
            // is null.
            return new ProcessCredentialTest(c.isValid(TIMEOUT_SECONDS));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Connects with the URL and client key through the client manager; the client is closed when
     * the block ends.
     */
    ProcessCredentialTest mongodb(final ProcessCredentialTestRequest<MongodbCredentialValues> request) {
        MongodbCredentialValues values = decrypt(request, MongodbCredentialValues.class);

        try (MongoDatabaseAndClient mongoDatabaseAndClient = mongoClientManager.create(values.getUrl(), values.getClientKey())) {
            MongoIterable<String> databases = mongoDatabaseAndClient.getMongoClient().listDatabaseNames();
            // Opening the cursor sends the list-databases command to the server, so a bad URL or
            // bad credentials show up here as an exception caught below.
            try (MongoCursor<String> cursor = databases.iterator()) {
                return new ProcessCredentialTest(cursor.available() > -1);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Builds a mail sender from the values, then testConnection connects to the server and signs
     * in; any refusal is thrown and turned into a failed result.
     */
    ProcessCredentialTest smtp(final ProcessCredentialTestRequest<SmtpCredentialValues> request) {
        SmtpCredentialValues values = decrypt(request, SmtpCredentialValues.class);

        try {
            this.mailSender.create(values, "test credentials").getJavaMailSender().testConnection();
            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error("SMTP test exception: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    ProcessCredentialTest ftp(final ProcessCredentialTestRequest<FtpCredentialValues> request) {
        FtpCredentialValues values = decrypt(request, FtpCredentialValues.class);

        try {
            // The creator is expected to hand back a client that is already connected, so reaching
            // the next line counts as success.
            FTPClient client = this.ftpConnectionCreator.create(values);

            // Logout runs first, and disconnect sits in finally so the socket is released even if
            // logout throws.
            try {
                client.logout();
            } finally {
                client.disconnect();
            }

            return new ProcessCredentialTest(true);
        } catch (ConnectException e) {
            log.error("FTP test ConnectException: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, "Connection refused");
        } catch (UnknownHostException e) {
            log.error("FTP test UnknownHostException: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, "Unknown host: %s".formatted(e.getMessage()));
        } catch (BadCredentialException e) {
            log.error("FTP test BadCredentialException: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, "Authorization failed");
        } catch (Exception e) {
            log.error("FTP test exception: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    ProcessCredentialTest sftp(final ProcessCredentialTestRequest<SftpCredentialValues> request) {
        SftpCredentialValues values = decrypt(request, SftpCredentialValues.class);

        try {
            // The channel is closed first and then its owning session, so no JSch session is left
            // open after the test.
            ChannelSftp channel = this.sftpConnectionCreator.create(values);
            channel.disconnect();
            channel.getSession().disconnect();

            return new ProcessCredentialTest(true);
        } catch (JSchException e) {
            if (e.getCause() instanceof ConnectException) {
                log.error("FTP test ConnectException: [{}]", e.getMessage(), e);
                return new ProcessCredentialTest(false, "Connection refused");
            } else if (e.getCause() instanceof UnknownHostException unknownHostException) {
                log.error("FTP test UnknownHostException: [{}]", e.getMessage(), e);
                return new ProcessCredentialTest(false, "Unknown host: %s".formatted(unknownHostException.getMessage()));
            } else if (e.getCause() instanceof IllegalArgumentException illegalArgumentException) {
                log.error("FTP test IllegalArgumentException: [{}]", e.getMessage(), e);
                return new ProcessCredentialTest(false, illegalArgumentException.getMessage());
            } else {
                log.error("SFTP test JSchException: [{}]", e.getMessage(), e);
                return new ProcessCredentialTest(false, "Authorization failed");
            }
        } catch (Exception e) {
            log.error("SFTP test exception: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Always enables SSL for IMAP, so a server that only speaks plain IMAP on the given port fails
     * the handshake and the test.
     */
    ProcessCredentialTest imap(final ProcessCredentialTestRequest<ImapCredentialValues> request) {
        ImapCredentialValues values = decrypt(request, ImapCredentialValues.class);

        try {
            Properties props = new Properties();
            props.setProperty("mail.imap.ssl.enable", "true");
            Session session = Session.getInstance(props);
            // Connecting the store signs in with the given user and password; try-with-resources
            // closes the store right after a successful login.
            try (Store store = session.getStore("imap")) {
                store.connect(values.getHost(), values.getPort(), values.getUsername(), values.getPassword());
            }

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error("SMTP test exception: [{}]", e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Success means only that the account lookup call returned without throwing; its result is not
     * inspected.
     */
    ProcessCredentialTest twilio(final ProcessCredentialTestRequest<TwilioCredentialValues> request) {
        TwilioCredentialValues values = decrypt(request, TwilioCredentialValues.class);

        try {
            this.twilio.account(values);

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Builds a JwtHelper from the values and calls generate; no remote service is contacted, so
     * this shows only that the helper accepts the values and can produce a token.
     */
    ProcessCredentialTest jwt(final ProcessCredentialTestRequest<JwtCredentialValues> request) {
        JwtCredentialValues values = decrypt(request, JwtCredentialValues.class);

        try {
            new JwtHelper(values).generate();

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Looks up the configured channel with the token, which checks both the token and the channel
     * id in one call.
     */
    ProcessCredentialTest slack(final ProcessCredentialTestRequest<SlackCredentialValues> request) {
        SlackCredentialValues values = decrypt(request, SlackCredentialValues.class);

        try {
            this.slackSender.conversationsInfo(values.getToken(), values.getChannelId());

            return new ProcessCredentialTest(true);
        } catch (SlackException e) {
            return new ProcessCredentialTest(false, e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Logs in to the hub with the credentials; the result is valid only if a non-null, non-empty
     * session id comes back, so an empty string gives a failed result with a null error.
     */
    ProcessCredentialTest flowy(final ProcessCredentialTestRequest<FlowyCredentialValues> request) {
        FlowyCredentialValues values = decrypt(request, FlowyCredentialValues.class);

        try {
            String sessionId = this.hubService.login(values);

            return new ProcessCredentialTest(StringUtils.hasLength(sessionId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Calls STS GetCallerIdentity, which any valid AWS key pair may call without extra
     * permissions, so it checks the keys without touching other resources.
     */
    ProcessCredentialTest aws(final ProcessCredentialTestRequest<AwsCredentialValues> request) {
        AwsCredentialValues values = decrypt(request, AwsCredentialValues.class);

        try {
            AwsBasicCredentials awsBasicCredentials = AwsBasicCredentials.create(values.getAccessKeyId(), values.getSecretKey());
            StaticCredentialsProvider staticCredentialsProvider = StaticCredentialsProvider.create(awsBasicCredentials);
            StsClientBuilder builder = StsClient.builder()
                .credentialsProvider(staticCredentialsProvider)
                .region(Region.of(values.getRegion()));

            // An endpoint override is applied only when a host is given, which lets the test
            // target an STS-compatible endpoint other than the region's default.
            if (StringUtils.hasLength(values.getHost())) {
                builder.endpointOverride(URI.create(values.getHost()));
            }

            try (StsClient stsClient = builder.build()) {
                GetCallerIdentityResponse response = stsClient.getCallerIdentity();

                // A response whose userId is empty counts as invalid even though the call
                // succeeded.
                return new ProcessCredentialTest(!response.userId().isEmpty());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Only the bootstrap servers and the string deserializers are set, so no authentication
     * settings are passed to the broker.
     */
    ProcessCredentialTest kafka(final ProcessCredentialTestRequest<KafkaCredentialValues> request) {
        KafkaCredentialValues values = decrypt(request, KafkaCredentialValues.class);

        try {
            Properties config = new Properties();
            config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, values.getBootstrapServers());
            config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
            config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());

            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config)) {
                // listTopics waits up to TIMEOUT_SECONDS for broker metadata and throws if none
                // arrives in time; the returned topics are ignored and only success counts.
                consumer.listTopics(Duration.ofSeconds(TIMEOUT_SECONDS));

                return new ProcessCredentialTest(true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Builds a Qpid JMS connection factory from the URI and opens a connection to prove the broker
     * accepts it.
     */
    ProcessCredentialTest jms(final ProcessCredentialTestRequest<JmsCredentialValues> request) {
        JmsCredentialValues values = decrypt(request, JmsCredentialValues.class);

        try {
            final JmsConnectionFactory factory = new JmsConnectionFactory(values.getUri());
            // Credentials are sent only when both username and password are non-empty; if either
            // is missing, the connection is opened without credentials.
            final jakarta.jms.Connection connection = StringUtils.hasLength(values.getPassword()) && StringUtils.hasLength(values.getUsername()) ?
                factory.createConnection(values.getUsername(), values.getPassword()) :
                factory.createConnection();

            // start forces the connection to be established, and close sits in finally so the
            // connection is released even when start fails.
            try {
                connection.start();
            } finally {
                connection.close();
            }

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Fetching the terminal list is the probe; the terminals returned are discarded.
     */
    ProcessCredentialTest paymentSensePac(final ProcessCredentialTestRequest<PaymentSensePacCredentialValues> request) {
        PaymentSensePacCredentialValues values = decrypt(request, PaymentSensePacCredentialValues.class);

        try {
            this.paymentSensePac.getTerminals(values);

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Checks the stored token locally: it needs three dot-separated parts, an exp not earlier than
     * the current epoch second, and an aud equal to the configured host URL.
     */
    ProcessCredentialTest paymentSenseConnectE(final ProcessCredentialTestRequest<PaymentSenseConnectECredentialValues> request) {
        PaymentSenseConnectECredentialValues values = decrypt(request, PaymentSenseConnectECredentialValues.class);

        try {
            // The dot is escaped because split takes a regex; a token like "a.b" yields two parts
            // and is rejected as "Invalid JWT".
            String[] parts = values.getJwt().split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT");
            }

            // Only the payload is decoded; the signature is not verified here
            JsonNode payload = this.objectMapper.readTree(Base64.getUrlDecoder().decode(parts[1]));

            // exp is in seconds, so milliseconds are divided by 1000; for example exp 100 against
            // a current epoch second of 200 fails. A missing exp makes get return null, and the
            // resulting NullPointerException is caught below.
            if (payload.get("exp").asLong() < System.currentTimeMillis() / 1000) {
                throw new IllegalArgumentException("JWT token expired");
            }

            // Exact string comparison; an aud given as a JSON array has empty text and so never
            // matches.
            if (!values.getHostUrl().equals(payload.get("aud").asText())) {
                throw new IllegalArgumentException("Audience is invalid");
            }

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    ProcessCredentialTest rabbitmq(final ProcessCredentialTestRequest<RabbitmqCredentialValues> request) {
        RabbitmqCredentialValues values = decrypt(request, RabbitmqCredentialValues.class);

        // Validity is whether the new connection reports itself open; try-with-resources closes it
        // afterwards.
        try (com.rabbitmq.client.Connection connection = this.rabbitmqMessagingManager.createConnection(values)) {
            return new ProcessCredentialTest(connection.isOpen());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    ProcessCredentialTest mqtt(final ProcessCredentialTestRequest<MqttCredentialValues> request) {
        MqttCredentialValues values = decrypt(request, MqttCredentialValues.class);

        // The manager is expected to return a client that has already tried to connect; its state
        // is read before disconnecting, since afterwards it would always read false.
        try (MqttClient client = this.mqttClientManager.createClient(values)) {
            final boolean connected = client.isConnected();
            // Paho refuses to close a connected client, so it is disconnected first.
            client.disconnect();
            return new ProcessCredentialTest(connected);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Listing the available models serves as an authenticated call that needs no other input.
     */
    ProcessCredentialTest openAI(final ProcessCredentialTestRequest<OpenAICredentialValues> request) {
        OpenAICredentialValues values = decrypt(request, OpenAICredentialValues.class);

        try {
            this.chatGPT.models(values);

            return new ProcessCredentialTest(true);
        } catch (HttpClientErrorException e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getStatusCode().toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Looking up the empty name resolves the base context, which forces the bind with the
     * configured credentials.
     */
    ProcessCredentialTest ldap(final ProcessCredentialTestRequest<LdapCredentialValues> request) {
        LdapCredentialValues values = decrypt(request, LdapCredentialValues.class);

        try {
            this.ldapConnectionCreator.create(values).lookup("");

            return new ProcessCredentialTest(true);
        } catch (NamingException e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Password credentials reuse the key-based connection path so both kinds share one creator.
     */
    ProcessCredentialTest ssh(final ProcessCredentialTestRequest<SshCredentialValues> request) {
        SshCredentialValues values = decrypt(request, SshCredentialValues.class);

        try {
            // The values are converted through the SshKeyCredentialValues constructor; the session
            // is disconnected right after it is created.
            this.sshConnectionCreator.create(new SshKeyCredentialValues(values)).disconnect();

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    ProcessCredentialTest sshKey(final ProcessCredentialTestRequest<SshKeyCredentialValues> request) {
        SshKeyCredentialValues values = decrypt(request, SshKeyCredentialValues.class);

        try {
            // Same path as ssh without the conversion; a created and then disconnected session
            // counts as success.
            this.sshConnectionCreator.create(values).disconnect();

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Only the tenant, client id and client secret are used; getting a Graph API authentication
     * without an exception counts as valid.
     */
    ProcessCredentialTest outlookCalendar(final ProcessCredentialTestRequest<OutlookCalendarCredentialValues> request) {
        OutlookCalendarCredentialValues values = decrypt(request, OutlookCalendarCredentialValues.class);

        try {
            this.msGraphApiAuthService.auth(new MsGraphApiCredentialValues(values.getTenant(), values.getClientId(), values.getClientSecret()));

            return new ProcessCredentialTest(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ProcessCredentialTest(false, e.getMessage());
        }
    }

    /**
     * Passes the raw values and the names of the encrypted fields to CredentialsSecurity, which
     * returns an object of the requested class. Any failure is replaced by a generic
     * HttpBadRequestException without the original cause or a log entry, and it is thrown to the
     * caller rather than reported as a failed test.
     */
    private <T> T decrypt(final ProcessCredentialTestRequest<T> request, final Class<T> clazz) {
        try {
            return this.credentialsSecurity.decrypt(request.getValues(), request.getEncryptedFields(), clazz);
        } catch (Exception e) {
            throw new HttpBadRequestException("Decryption exception occurred.");
        }
    }
}

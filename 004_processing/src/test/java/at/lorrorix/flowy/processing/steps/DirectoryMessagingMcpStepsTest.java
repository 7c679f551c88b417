/*
 * Drives LDAP, MESSAGING and MCP process steps against live endpoints and checks what each step
 * wrote or sent. Each test starts or reaches an endpoint, stores a credential for it through the
 * shared helper, and runs a JSON process definition. It then checks either the body the run
 * returns or what the endpoint itself received. The LDAP directory, the AMQP broker and the
 * Hazelcast cache entry are removed in finally blocks, so a failed assertion does not leave them
 * behind.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.rabbitmq.client.ConnectionFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * LDAP against an UnboundID in-memory directory; MESSAGING (producer) against the RabbitMQ and
 * Mosquitto brokers of this machine; MCP (client) against processing's own MCP trigger.
 */
class DirectoryMessagingMcpStepsTest extends StepTestSupport {

    /**
     * This is the random port of the running application, used to build the MCP URL the step calls
     * back into.
     */
    @LocalServerPort
    private int port;

    @Test
    void ldapStepBindsModifiesAndSearchesEntries() throws Exception {
        final var config = new InMemoryDirectoryServerConfig("dc=flowy,dc=test");
        config.addAdditionalBindCredentials("cn=admin", "ldap-pw");
        // Port 0 lets the operating system choose a free port, which getListenPort later reads
        // back.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", 0));
        final var server = new InMemoryDirectoryServer(config);
        // The base entry and ou=people must exist before the run, because the BIND step creates
        // uid=anna beneath ou=people.
        server.add("dn: dc=flowy,dc=test", "objectClass: top", "objectClass: domain", "dc: flowy");
        server.add("dn: ou=people,dc=flowy,dc=test", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        server.startListening();
        try {
            final String credential = createCredential(ProcessCredentialType.LDAP, Map.of("host", "127.0.0.1",
                    "port", server.getListenPort(), "baseDn", "dc=flowy,dc=test", "userDn", "cn=admin", "password", "ldap-pw"), "password");

            // The step DNs are relative; the last assertion shows that the step places uid=anna
            // under the credential's base DN. MODIFY with two mail values leaves exactly those
            // two, so the mail search yields one entry holding a two-element array. The cn search
            // yields its single value as plain text.
            final var body = run("""
                    {"steps":[
                      {"id":1,"name":"bind","type":"LDAP","properties":{"action":"BIND","credentialName":"%1$s","fields":{
                        "dn":"uid=anna,ou=people","objectClassAttributes":["top","person","organizationalPerson","inetOrgPerson"],
                        "attributeValues":[{"name":"uid","value":"anna"},{"name":"cn","value":"Anna Smith"},{"name":"sn","value":"Smith"},
                                           {"name":"mail","value":"anna@flowy.test"}]}}},
                      {"id":2,"name":"modify","type":"LDAP","properties":{"action":"MODIFY","credentialName":"%1$s","fields":{
                        "dn":"uid=anna,ou=people","attributeValues":[{"name":"mail","value":"anna.smith@flowy.test"},{"name":"mail","value":"a.s@flowy.test"}]}}},
                      {"id":3,"name":"search","type":"LDAP","properties":{"action":"SEARCH","credentialName":"%1$s","fields":{
                        "dn":"ou=people","filter":"(uid=anna)","searchKey":"mail","targetObject":"$.restResponse.body.mails"}}},
                      {"id":4,"name":"names","type":"LDAP","properties":{"action":"SEARCH","credentialName":"%1$s","fields":{
                        "dn":"ou=people","filter":"(objectClass=person)","searchKey":"cn","targetObject":"$.restResponse.body.names"}}}
                    ]}""".formatted(credential), null);

            assertThat(body.at("/mails/0")).hasSize(2);
            assertThat(body.at("/mails/0/0").asText()).isEqualTo("anna.smith@flowy.test");
            assertThat(body.at("/mails/0/1").asText()).isEqualTo("a.s@flowy.test");
            assertThat(body.at("/names/0").asText()).isEqualTo("Anna Smith");
            // Reads the entry straight from the directory to confirm that sn, set at BIND,
            // survived the modify.
            assertThat(server.getEntry("uid=anna,ou=people,dc=flowy,dc=test").getAttributeValue("sn")).isEqualTo("Smith");
        } finally {
            // Passing true closes the client connections that are still open, as well as the
            // listener.
            server.shutDown(true);
        }
    }

    @Test
    void messagingStepPublishesToRabbitmqAndMqtt() throws Exception {
        final String queue = unique("flowy-step-queue");
        final String topic = "flowy/" + unique("step");
        final String rabbit = createCredential(ProcessCredentialType.RABBITMQ, Map.of("host", "127.0.0.1", "port", 5672,
                "username", "guest", "password", "guest", "routingKey", queue), "password");
        final String mqtt = createCredential(ProcessCredentialType.MQTT, Map.of("scheme", "TCP", "host", "127.0.0.1", "port", 1883,
                "topic", topic));

        final var factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        try (var connection = factory.newConnection(); var channel = connection.createChannel()) {
            // The queue is declared non-durable, non-exclusive and auto-delete before the run, so
            // a message sent with this queue name as routing key has a queue to land in.
            channel.queueDeclare(queue, false, false, true, null);
            final var mqttReceived = new ArrayBlockingQueue<String>(1);
            // The subscriber must be connected and subscribed before the run, because an MQTT
            // broker forwards a non-retained publish only to current subscribers. The one-slot
            // queue hands the payload from the callback thread to the test.
            final var subscriber = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
            subscriber.connect();
            subscriber.subscribe(topic, 1, (t, message) -> mqttReceived.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            try {
                // Under the JS engine each message is an expression. The parentheses make the
                // braces an object literal rather than a block. The RabbitMQ message carries order
                // and qty, while the MQTT message carries only order.
                run("""
                        {"scriptEngine":"JS","steps":[
                          {"id":1,"name":"rabbit","type":"MESSAGING","properties":{"service":"RABBITMQ","credentialName":"%s",
                            "message":"({order: restRequest.requestBody.order, qty: restRequest.requestBody.qty})",
                            "config":{"deliveryMode":"PERSISTENT","priority":4,"timeToLive":0}}},
                          {"id":2,"name":"mqtt","type":"MESSAGING","properties":{"service":"MQTT","credentialName":"%s",
                            "message":"({order: restRequest.requestBody.order})","config":{"qos":1}}}
                        ]}""".formatted(rabbit, mqtt), """
                        {"order":"A-17","qty":2}""");

                // basicGet with auto-ack takes at most one message and returns null on an empty
                // queue, which the next assertion rejects.
                final var delivered = channel.basicGet(queue, true);
                assertThat(delivered).isNotNull();
                final var message = objectMapper.readTree(new String(delivered.getBody(), StandardCharsets.UTF_8));
                assertThat(message.get("order").asText()).isEqualTo("A-17");
                assertThat(message.get("qty").asInt()).isEqualTo(2);
                // poll waits up to five seconds for the MQTT callback to deliver the payload.
                assertThat(objectMapper.readTree(mqttReceived.poll(5, TimeUnit.SECONDS)).get("order").asText()).isEqualTo("A-17");
            } finally {
                subscriber.disconnect();
                subscriber.close();
            }
        }
    }

    @Test
    void messagingStepPublishesToJmsAgainOverItsCachedConnection() throws Exception {
        // The broker's URI serves both the step's JMS credential and the test's own consumer
        // connection.
        final var broker = startAmqpBroker();
        final String uri = broker.uri();
        final String queue = unique("flowy-jms-step");
        final String steps = """
                {"scriptEngine":"JS","steps":[{"id":1,"name":"jms","type":"MESSAGING","properties":{"service":"JMS","credentialName":"%s",
                  "message":"({order: restRequest.requestBody.order})","config":{"deliveryMode":"PERSISTENT","priority":4,"timeToLive":0}}}]}"""
                .formatted(createCredential(ProcessCredentialType.JMS, Map.of("uri", uri, "destinationType", "QUEUE", "destinationName", queue)));
        try (var connection = new JmsConnectionFactory(uri).createConnection();
             var session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            // A JMS connection delivers nothing to its consumers until it is started, so it is
            // started before either run.
            connection.start();
            final var consumer = session.createConsumer(session.createQueue(queue));
            // the second process run publishes over the connection the first one opened
            for (final String order : List.of("A-1", "A-2")) {
                run(steps, "{\"order\":\"%s\"}".formatted(order));
                // receive waits up to 5000 ms, and each run's own order must arrive before the
                // next run starts.
                assertThat(objectMapper.readTree(((TextMessage) consumer.receive(5000)).getText()).get("order").asText()).isEqualTo(order);
            }
        } finally {
            broker.server().stop();
        }
    }

    @Test
    void mcpStepListsAndCallsToolsOfAnMcpServer() throws Exception {
        final McpTrigger trigger = createSumMcpTrigger();
        final long triggerId = trigger.id();
        final String url = trigger.url();
        final var tools = trigger.tools();
        // Grants the role named UNAUTHENTICATED a USE permission on this trigger; the credential
        // below carries only a URL and no login.
        jdbc.update("""
                insert into resource_role (role_id, resource_id, resource_type, permission_type, created_on, modified_on)
                select id, ?, 'TRIGGER_MCP', 'USE', now(), now() from role where name = 'UNAUTHENTICATED'""", triggerId);
        // The cache entry repeats the trigger's id, url and tools under the trigger id. It is
        // removed again in finally so later tests do not see it.
        hazelcastInstance.getMap("trigger-mcp-cache").put(triggerId, new TriggerMcpCache(triggerId, OffsetDateTime.now(), "mcp-" + triggerId,
                ActiveStatus.ACTIVE, null, (short) 64, Set.of(), url, tools));
        // Joins this application's random port with the trigger path, so the step calls back into
        // the server under test.
        final String credential = createCredential(ProcessCredentialType.MCP_HTTP, Map.of("url", "http://127.0.0.1:" + port + url));

        try {
            // GET_TOOLS stores the server's tool list, and its first tool must be sum. RUN_TOOL
            // calls sum with a=2 and b=40. The tool's text content is itself JSON, holding sum 42.
            final var body = run("""
                    {"steps":[
                      {"id":1,"name":"tools","type":"MCP","properties":{"action":"GET_TOOLS","credentialName":"%1$s","fields":null,
                        "targetObject":"$.restResponse.body.tools"}},
                      {"id":2,"name":"call","type":"MCP","properties":{"action":"RUN_TOOL","credentialName":"%1$s",
                        "fields":{"operation":"sum","parameters":{"a":2,"b":40}},"targetObject":"$.restResponse.body.result"}}
                    ]}""".formatted(credential), null);

            assertThat(body.at("/tools/tools/0/name").asText()).isEqualTo("sum");
            assertThat(body.at("/result/isError").asBoolean()).isFalse();
            assertThat(objectMapper.readTree(body.at("/result/content/0/text").asText()).get("sum").asInt()).isEqualTo(42);
        } finally {
            hazelcastInstance.getMap("trigger-mcp-cache").remove(triggerId);
        }
    }
}

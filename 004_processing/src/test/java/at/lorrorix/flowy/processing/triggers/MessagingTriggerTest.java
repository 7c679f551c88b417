/*
 * Checks that an active messaging trigger turns a message from RabbitMQ, JMS over AMQP, Kafka or
 * MQTT into a run of a process that upserts the message into the storage table. Each test follows
 * the same steps. It builds the storing process, then startTrigger registers a credential row, a
 * trigger row and a cache entry that carry the broker's connection values. It then publishes and
 * polls storage with await until the row keyed by the message's "key" appears. The finally block
 * removes the trigger again. Where the consumer may not have subscribed yet, the message is
 * published again on every poll.
 */
package at.lorrorix.flowy.processing.triggers;

import at.lorrorix.flowy.core.cache.models.TriggerMessagingCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.MessagingServiceType;

import at.lorrorix.flowy.processing.jobs.CredentialsSyncInternalJob;

import com.rabbitmq.client.ConnectionFactory;

import jakarta.jms.Session;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Messaging triggers: each active trigger runs a consumer on its credential's broker; every message
 * becomes a MESSAGING event ($.message) of the trigger's process. Needs the local RabbitMQ
 * (127.0.0.1:5672, guest/guest) and Mosquitto (127.0.0.1:1883); JMS runs against an embedded
 * ActiveMQ Artemis (AMQP 1.0), Kafka against an embedded KRaft broker.
 */
class MessagingTriggerTest extends TriggerTestSupport {

    /**
     * startTrigger puts each trigger's cache entry in this map, and each test's finally block
     * removes it from the same map through deleteTrigger.
     */
    private static final String CACHE = "trigger-messaging-cache";

    /**
     * Used only by the MQTT test, to run the connections sync between its two publishes.
     */
    @Autowired
    private CredentialsSyncInternalJob credentialsSyncInternalJob;

    /**
     * The process keeps each message in the storage under the message's own "key".
     */
    private long createStoringProcess() {
        // The key expression makes the storage key come from the message body. For example,
        // {"key":"order-1","qty":3} is stored under "order-1" with the whole message in the
        // "value" field, which is why the tests read paths such as /value/qty.
        return createProcess(unique("store-message"), ActiveStatus.ACTIVE, 60000, """
                {"scriptEngine":"JS","steps":[{"id":1,"name":"keep","type":"STORAGE",
                  "properties":{"action":"UPSERT","key":"$.message.key","fields":{"value":"$.message"}}}]}""");
    }

    /**
     * Inserts the credential first, because the trigger row names it by credential_name. The
     * trigger insert returns the generated id, which the cache entry needs for its key and its
     * "messaging-<id>" name. Unique names keep rows of repeated runs apart. The cache entry
     * repeats the service, credential name and values that were written to the rows.
     */
    private long startTrigger(final long processId, final MessagingServiceType service, final Map<String, Object> values) throws Exception {
        final String credential = unique("credential");
        jdbc.update("""
                insert into process_credential (name, status, type, values, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?::jsonb, now(), now())""",
                credential, service.name(), objectMapper.writeValueAsString(values));
        final long triggerId = jdbc.queryForObject("""
                insert into trigger_messaging (name, status, process_id, service, credential_name, created_on, modified_on)
                values (?, 'ACTIVE', ?, ?, ?, now(), now()) returning id""",
                Long.class, unique("messaging"), processId, service.name(), credential);
        hazelcastInstance.getMap(CACHE).put(triggerId, new TriggerMessagingCache(triggerId, OffsetDateTime.now(), "messaging-" + triggerId,
                ActiveStatus.ACTIVE, null, processId, (short) 64, Set.of(), service, credential, values, null));
        return triggerId;
    }

    /**
     * Returns null when no row exists yet, which await treats as "not met" and keeps polling.
     */
    private String stored(final long processId, final String key) {
        return jdbc.query("select value_wrapper::text from storage where process_id = ? and key = ?",
                rs -> rs.next() ? rs.getString(1) : null, processId, key);
    }

    @Test
    void rabbitmqMessageRunsTheProcess() throws Exception {
        final String queue = unique("flowy-trigger");
        final var factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(5672);
        factory.setUsername("guest");
        factory.setPassword("guest");
        final long processId = createStoringProcess();
        try (var connection = factory.newConnection(); var channel = connection.createChannel()) {
            // deleted by the broker when the trigger's consumer goes
            channel.queueDeclare(queue, false, false, true, null);
            final long triggerId = startTrigger(processId, MessagingServiceType.RABBITMQ, Map.of(
                    "host", "127.0.0.1", "port", 5672, "username", "guest", "password", "guest", "routingKey", queue));
            try {
                // The default exchange "" routes by queue name, so this message lands in the queue
                // that the credential's routingKey names.
                channel.basicPublish("", queue, null, """
                        {"key":"order-1","qty":3}""".getBytes(StandardCharsets.UTF_8));

                final String value = await(Duration.ofSeconds(10), () -> stored(processId, "order-1"));
                assertThat(objectMapper.readTree(value).at("/value/qty").asInt()).isEqualTo(3);
                // A separate wait for exactly one SUCCESSFUL event of this trigger. If the message
                // were delivered twice, the count would reach 2, never equal 1, and the wait would
                // fail on its timeout.
                await(Duration.ofSeconds(5), () -> jdbc.queryForObject(
                        "select count(*) from event where trigger_id = ? and type = 'MESSAGING' and status = 'SUCCESSFUL'", Long.class, triggerId) == 1);
            } finally {
                // Runs inside the channel's try, so the trigger is removed even when an assertion
                // fails and before the connection closes.
                deleteTrigger(CACHE, triggerId);
            }
        }
    }

    /**
     * Each poll publishes again with QoS 1, not retained, waits 200 ms and then reads storage. A
     * message sent before the trigger has subscribed is not delivered to it, so publishing repeats
     * until one arrives. Repeats are harmless because the process upserts under the same key.
     * Checked exceptions are wrapped because a Supplier cannot throw them.
     */
    private String publishUntilStored(final MqttClient publisher, final String topic, final long processId, final String key)
            throws InterruptedException {
        return await(Duration.ofSeconds(10), () -> {
            try {
                publisher.publish(topic, """
                        {"key":"%s","celsius":21.5}""".formatted(key).getBytes(StandardCharsets.UTF_8), 1, false);
                Thread.sleep(200);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
            return stored(processId, key);
        });
    }

    @Test
    void jmsMessageOverAmqpRunsTheProcess() throws Exception {
        final var broker = startAmqpBroker();
        final String uri = broker.uri();
        final String queue = unique("flowy-jms");
        final long processId = createStoringProcess();
        // The trigger is registered before this test opens its own JMS connection, so both sides
        // use the same broker uri and queue name.
        final long triggerId = startTrigger(processId, MessagingServiceType.JMS, Map.of(
                "uri", uri, "destinationType", "QUEUE", "destinationName", queue));
        try (var connection = new JmsConnectionFactory(uri).createConnection();
             var session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            // the trigger reads Java-serialized bodies of JDK types
            final var bytes = new ByteArrayOutputStream();
            // Closing the ObjectOutputStream flushes it, so toByteArray below holds the complete
            // serialized map.
            try (var out = new ObjectOutputStream(bytes)) {
                out.writeObject(new HashMap<>(Map.of("key", "payment-1", "amount", 5)));
            }
            final var message = session.createBytesMessage();
            message.writeBytes(bytes.toByteArray());
            session.createProducer(session.createQueue(queue)).send(message);

            // The stored key "payment-1" comes from the deserialized map's "key" entry, as the
            // storing process reads $.message.key.
            final String value = await(Duration.ofSeconds(10), () -> stored(processId, "payment-1"));
            assertThat(objectMapper.readTree(value).at("/value/amount").asInt()).isEqualTo(5);
        } finally {
            deleteTrigger(CACHE, triggerId);
            // The broker is stopped only after the trigger is deleted, in the same finally block.
            broker.server().stop();
        }
    }

    @Test
    void kafkaRecordRunsTheProcess() throws Exception {
        final String topic = unique("flowy-kafka");
        // One broker with one partition and the topic created up front. afterPropertiesSet starts
        // it, and destroy in the finally block stops it.
        final var broker = new EmbeddedKafkaKraftBroker(1, 1, topic);
        broker.afterPropertiesSet();
        final long processId = createStoringProcess();
        final long triggerId = startTrigger(processId, MessagingServiceType.KAFKA, Map.of(
                "bootstrapServers", broker.getBrokersAsString(), "topic", topic, "groupId", unique("group")));
        try (var producer = new KafkaProducer<String, String>(Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString(),
                ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class,
                ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class))) {
            // the trigger's consumer starts at the latest offset once it has joined: send until its process has run
            final String value = await(Duration.ofSeconds(30), () -> {
                try {
                    // The record key "k1" differs from the JSON "key" field. Storage uses
                    // "shipment-1" from the value, while the check below finds "k1" in the event's
                    // input. get() blocks until the broker acknowledges the send.
                    producer.send(new ProducerRecord<>(topic, "k1", """
                            {"key":"shipment-1","parcels":2}""")).get();
                    Thread.sleep(300);
                } catch (final Exception e) {
                    throw new IllegalStateException(e);
                }
                return stored(processId, "shipment-1");
            });
            assertThat(objectMapper.readTree(value).at("/value/parcels").asInt()).isEqualTo(2);
            // limit 1 because repeated sends can leave several events for this trigger; any one of
            // them must carry the record key.
            assertThat(jdbc.queryForObject("select input::text from event where trigger_id = ? limit 1", String.class, triggerId))
                    .contains("\"key\":\"k1\"");
        } finally {
            deleteTrigger(CACHE, triggerId);
            broker.destroy();
        }
    }

    @Test
    void mqttMessageRunsTheProcess() throws Exception {
        // The unique topic keeps messages of other runs or tests on the same broker away from this
        // trigger.
        final String topic = "flowy/test/" + unique("trigger");
        final long processId = createStoringProcess();
        final long triggerId = startTrigger(processId, MessagingServiceType.MQTT, Map.of(
                "scheme", "TCP", "host", "127.0.0.1", "port", 1883, "topic", topic));
        final var publisher = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), null);
        try {
            publisher.connect();
            // the trigger subscribes in its own thread: publish until its process has run
            final String value = publishUntilStored(publisher, topic, processId, "reading-1");
            assertThat(objectMapper.readTree(value).at("/value/celsius").asDouble()).isEqualTo(21.5);

            // the connections sync keeps the trigger's client (its credential is older than the client)
            credentialsSyncInternalJob.execute();
            // A second key proves that the trigger still consumes after the sync; a row left from
            // "reading-1" cannot satisfy this wait.
            assertThat(publishUntilStored(publisher, topic, processId, "reading-2")).contains("21.5");
        } finally {
            // The trigger is removed before the publisher disconnects and closes, so cleanup
            // happens even if the connect or a wait fails.
            deleteTrigger(CACHE, triggerId);
            publisher.disconnect();
            publisher.close();
        }
    }
}

/*
 * Hands out JMS connections, sessions, consumers and producers over the Apache Qpid JMS client,
 * reusing one started connection per broker URI. getConnection returns the cached connection or
 * builds, starts and caches a new one, and callers then open their own sessions and consumers or
 * producers on it. Entries leave the cache only through the exception listener, so a failed
 * connection is rebuilt on the next call.
 */
package at.lorrorix.flowy.processing.components.messaging;

import at.lorrorix.flowy.core.enums.DestinationType;
import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;

import jakarta.annotation.PreDestroy;
import jakarta.jms.Connection;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.apache.qpid.jms.JmsQueue;
import org.apache.qpid.jms.JmsTopic;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public final class JmsMessagingManager {

    /**
     * Keyed by URI only, so credentials with the same URI but another username reuse the first
     * connection made.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    /**
     * Synchronized so concurrent misses for one URI cannot create two connections; the concurrent
     * map lets the exception listener remove entries without this lock.
     */
    public synchronized Connection getConnection(final JmsCredentialValues credentials) throws JMSException {
        final var cached = connections.get(credentials.getUri());
        if (cached != null) {
            return cached;
        }
        final var connection = createConnection(credentials);
        connections.put(credentials.getUri(), connection);
        return connection;
    }

    public Session createSession(final Connection connection) throws JMSException {
        // Client-acknowledge mode: messages count as consumed only once the caller calls
        // acknowledge on them.
        return connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    }

    public MessageConsumer createMessageConsumer(final Session session,
                                                 final DestinationType destinationType,
                                                 final String destinationName) throws JMSException {
        final var destination = createDestination(destinationType, destinationName);
        return session.createConsumer(destination);
    }

    public MessageProducer createMessageProducer(final Session session,
                                                 final DestinationType destinationType,
                                                 final String destinationName) throws JMSException {
        final var destination = createDestination(destinationType, destinationName);
        return session.createProducer(destination);
    }

    /**
     * Builds the destination from its name alone; any type other than QUEUE or TOPIC, null
     * included, falls through to IllegalArgumentException.
     */
    private Destination createDestination(final DestinationType destinationType,
                                         final String destinationName) {
        if (DestinationType.QUEUE.equals(destinationType)) {
            return new JmsQueue(destinationName);
        }
        if (DestinationType.TOPIC.equals(destinationType)) {
            return new JmsTopic(destinationName);
        }
        throw new IllegalArgumentException("Undefined JMS destination type");
    }

    private Connection createConnection(final JmsCredentialValues credentials) throws JMSException {
        final var factory = new JmsConnectionFactory(credentials.getUri());
        final Connection connection;
        // Authenticates only when both username and password are non-empty; otherwise the
        // connection is opened anonymously.
        if (StringUtils.hasLength(credentials.getPassword()) && StringUtils.hasLength(credentials.getUsername())) {
            connection = factory.createConnection(credentials.getUsername(), credentials.getPassword());
        } else {
            connection = factory.createConnection();
        }
        // The listener logs failures that the connection reports asynchronously, outside any call
        // made here, and drops the failed connection from the cache so a later call creates a new one.
        try {
            connection.setExceptionListener(exception -> {
                log.error("JMS exception", exception);
                // Two-argument remove drops the entry only while it still maps to this connection,
                // leaving any newer connection for the URI in place.
                connections.remove(credentials.getUri(), connection);
            });
            // Messages are not delivered until the connection is started; if setup fails here the
            // connection is closed and never cached, since getConnection stores it only after this
            // method returns.
            connection.start();
        } catch (final JMSException | RuntimeException e) {
            try {
                connection.close();
            } catch (final JMSException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
        return connection;
    }

    /**
     * Closes every cached connection at shutdown; the connections stay in the map.
     */
    @PreDestroy
    private void destroy() {
        connections.values().forEach(this::close);
    }

    /**
     * SneakyThrows lets the checked JMSException from close pass unchecked, so this method fits
     * the forEach in destroy.
     */
    @SneakyThrows
    private void close(final Connection connection) {
        connection.close();
    }
}

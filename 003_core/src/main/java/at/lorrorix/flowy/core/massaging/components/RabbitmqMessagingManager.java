/*
 * Opens RabbitMQ connections from credential values through a fresh ConnectionFactory on each
 * call. Host, port, user name and password are always applied, and the virtual host only when
 * given. When all three PEM values are present, TLS is set up from SslManager's context together
 * with hostname verification. Checked parsing, key-store and connection exceptions are declared
 * and passed straight to the caller.
 */
package at.lorrorix.flowy.core.massaging.components;

import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class RabbitmqMessagingManager {
    private final SslManager sslManager;

    /**
     * Each call opens a new connection; nothing here pools or closes it.
     */
    public Connection createConnection(final RabbitmqCredentialValues values) throws IOException, TimeoutException,
            NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, CertificateException,
            KeyStoreException {
        final var factory = new ConnectionFactory();
        factory.setHost(values.getHost());
        factory.setPort(values.getPort());
        factory.setUsername(values.getUsername());
        factory.setPassword(values.getPassword());

        // A null virtual host leaves the factory's own default in place.
        if (values.getVirtualHost() != null) {
            factory.setVirtualHost(values.getVirtualHost());
        }

        if (values.getRootCertificate() != null && values.getClientCertificate() != null
                && values.getClientPrivateKey() != null) {
            factory.useSslProtocol(sslManager.getSslContext(
                    values.getRootCertificate(),
                    values.getClientCertificate(),
                    values.getClientPrivateKey(),
                    values.getRootCertificatePassword()));
            // Turned on only together with the custom TLS context, so the server certificate must
            // also match the configured host name.
            factory.enableHostnameVerification();
        }
        return factory.newConnection();
    }

}

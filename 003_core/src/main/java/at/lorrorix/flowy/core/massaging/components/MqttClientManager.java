/*
 * Opens connected MQTT clients from a set of credential values. The broker URI is built from
 * scheme, host and port, and the client id is generated when none is given. A TLS socket factory
 * from SslManager is used only when all three PEM inputs are present. User name and password are
 * each applied only when set. Any failure during setup or connect is rethrown unchanged and
 * undeclared, so callers see the original Paho or security exception.
 */
package at.lorrorix.flowy.core.massaging.components;

import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;

import lombok.RequiredArgsConstructor;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class MqttClientManager {
    private final SslManager sslManager;

    /**
     * Blocks until the broker accepts the connection and returns the client already connected;
     * nothing here disconnects it.
     */
    public MqttClient createClient(final MqttCredentialValues values) {
        try {
            final var client = new MqttClient(
                    "%s://%s:%s".formatted(values.getScheme().name().toLowerCase(), values.getHost(), values.getPort()),
                    values.getClientId() == null ? MqttClient.generateClientId() : values.getClientId(), null);
            final var options = new MqttConnectOptions();

            // If any of the three PEM values is null, no custom factory is set and Paho picks its
            // transport from the URI scheme alone.
            if (values.getRootCertificate() != null && values.getClientCertificate() != null
                    && values.getClientPrivateKey() != null) {
                options.setSocketFactory(sslManager.getSslContext(
                        values.getRootCertificate(),
                        values.getClientCertificate(),
                        values.getClientPrivateKey(),
                        values.getRootCertificatePassword()).getSocketFactory());
            }
            if (values.getUsername() != null) {
                options.setUserName(values.getUsername());
            }
            if (values.getPassword() != null) {
                options.setPassword(values.getPassword().toCharArray());
            }
            client.connect(options);
            return client;
        } catch (Throwable e) {
            // sneakyThrow never returns; the leading throw only satisfies the compiler's need for
            // a return or throw on this path.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

}

package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.MongoDatabaseAndClient;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Creates MongoDB clients from a connection string. The database is the one named in the
 * connection string.
 */
@Component
public class MongoClientManager {

    /**
     * With a client key (PEM certificates of the server's CA), TLS is used and only those
     * certificates are trusted; without one, the connection string alone decides. The caller
     * closes the returned client.
     */
    public MongoDatabaseAndClient create(final String url, @Nullable final String clientKey)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        final var connectionString = new ConnectionString(url);
        final MongoClient mongoClient;

        if (StringUtils.hasText(clientKey)) {
            final var sslContext = createSslContext(clientKey);
            mongoClient = MongoClients.create(MongoClientSettings.builder()
                    .applyConnectionString(connectionString)
                    .applyToSslSettings(builder -> builder.enabled(true).context(sslContext))
                    .build());
        } else {
            mongoClient = MongoClients.create(connectionString);
        }

        return new MongoDatabaseAndClient(mongoClient, connectionString.getDatabase());
    }

    private SSLContext createSslContext(final String clientKey)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        final var certificateFactory = CertificateFactory.getInstance("X.509");
        final var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);

        // A bundle may hold several certificates; each becomes a trusted entry.
        int index = 0;
        for (final Certificate certificate : certificateFactory.generateCertificates(
                new ByteArrayInputStream(clientKey.getBytes(StandardCharsets.UTF_8)))) {
            keyStore.setCertificateEntry("ca-certificate-" + index++, certificate);
        }

        final var trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        final var sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}

/*
 * Builds a TLS 1.2 SSLContext for mutual TLS from PEM text. The root certificate, client
 * certificate and client private key are parsed first. Two in-memory key stores are then filled:
 * one holds only the root certificate and backs the trust managers, the other holds the client
 * certificate and key and backs the key managers. The optional password serves three roles: it
 * decrypts an encrypted private key, protects the key entry and unlocks the key store. The
 * messaging managers call this only when all three PEM strings are non-null.
 */
package at.lorrorix.flowy.core.massaging.components;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.springframework.stereotype.Component;

@Component
final class SslManager {

    /**
     * Parsing happens before either factory is built, so a malformed certificate or key fails here
     * before any context exists.
     */
    SSLContext getSslContext(
            final String rootCertificate,
            final String clientCertificate,
            final String clientPrivateKey,
            final String rootCertificatePassword
    ) throws UnrecoverableKeyException, CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Registers BouncyCastle for the "BC" name used by the key converter; adding a provider
        // that is already installed leaves the list unchanged.
        Security.addProvider(new BouncyCastleProvider());

        final var certificates = loadCertificates(rootCertificate, clientCertificate);
        final var privateKey = loadPrivateKey(clientPrivateKey, rootCertificatePassword);
        final var trustManagerFactory = authenticateServer(certificates);
        final var keyManagerFactory = authenticateWithServer(rootCertificatePassword, certificates, privateKey);

        final var context = SSLContext.getInstance("TLSv1.2");
        // A null SecureRandom lets the JDK choose its default source.
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return context;
    }

    /**
     * The client certificate becomes a one-element chain for the key entry, which is what is
     * presented to the server when it asks for a client certificate.
     */
    private KeyManagerFactory authenticateWithServer(
            final String rootCertificatePassword,
            final Certificates certificates,
            final KeyPair key
    ) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        final var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from a null stream creates an empty store in memory, with no file involved.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("certificate", certificates.clientCert());
        keyStore.setKeyEntry(
                "private-key",
                key.getPrivate(),
                rootCertificatePassword == null ? null : rootCertificatePassword.toCharArray(),
                new Certificate[] { certificates.clientCert() });

        final var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The factory must receive the same password used for the key entry; otherwise it cannot
        // recover the key and fails with UnrecoverableKeyException.
        keyManagerFactory.init(
                keyStore,
                rootCertificatePassword == null ? null : rootCertificatePassword.toCharArray());
        return keyManagerFactory;
    }

    /**
     * Trust is limited to chains ending at the given root certificate; no JVM default trust store
     * is added.
     */
    private TrustManagerFactory authenticateServer(final Certificates certificates) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        final var keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca-certificate", certificates.rootCert());
        final var tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(keyStore);

        return tmf;
    }

    /**
     * Accepts four PEM shapes: an encrypted traditional key pair, an encrypted PKCS#8 key, a plain
     * PKCS#8 key and a plain key pair.
     */
    private KeyPair loadPrivateKey(
            final String clientPrivateKey,
            final String rootCertificatePassword
    ) throws IOException {
        final var pemParser = new PEMParser(new StringReader(clientPrivateKey));
        final var object = pemParser.readObject();
        final var converter = new JcaPEMKeyConverter().setProvider("BC");
        final KeyPair key;
        // Encrypted PEM and PKCS#8 keys are decrypted with rootCertificatePassword. PKCS#8 keys
        // carry no public key, so only the private half of the pair is set.
        if (object instanceof final PEMEncryptedKeyPair keyPair) {
            final var decProv = new JcePEMDecryptorProviderBuilder().build(
                    rootCertificatePassword == null ? null : rootCertificatePassword.toCharArray());
            key = converter.getKeyPair(keyPair.decryptKeyPair(decProv));
        } else if (object instanceof final PKCS8EncryptedPrivateKeyInfo keyInfo) {
            try {
                final var decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(
                        rootCertificatePassword == null ? null : rootCertificatePassword.toCharArray());
                // BouncyCastle's operator and PKCS exceptions are wrapped so that the method keeps
                // its IOException signature.
                key = new KeyPair(null, converter.getPrivateKey(keyInfo.decryptPrivateKeyInfo(decryptor)));
            } catch (final OperatorCreationException | PKCSException e) {
                throw new IOException(e);
            }
        } else if (object instanceof final PrivateKeyInfo keyInfo) {
            key = new KeyPair(null, converter.getPrivateKey(keyInfo));
        } else {
            // Any other parsed object type fails this cast with ClassCastException.
            key = converter.getKeyPair(((PEMKeyPair) object));
        }
        pemParser.close();

        return key;
    }

    /**
     * CertificateFactory reads one certificate per call and stops just after it because
     * BufferedInputStream supports mark and reset, so each loop pass consumes exactly one PEM
     * block until available() reaches zero. An empty string never enters a loop and leaves that
     * certificate null.
     */
    private Certificates loadCertificates(
            final String rootCertificate,
            final String clientCertificate
    ) throws CertificateException, IOException {
        X509Certificate rootCert = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rootCertificate.getBytes());
        var bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
        final var cf = CertificateFactory.getInstance("X.509");
        // the last root certificate and the first (leaf) client certificate are kept
        while (bufferedInputStream.available() > 0) {
            rootCert = (X509Certificate) cf.generateCertificate(bufferedInputStream);
        }

        bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(clientCertificate.getBytes()));
        X509Certificate clientCert = null;
        while (bufferedInputStream.available() > 0) {
            final var cert = (X509Certificate) cf.generateCertificate(bufferedInputStream);
            if (clientCert == null) {
                clientCert = cert;
            }
        }

        return new Certificates(rootCert, clientCert);
    }

    /**
     * Carries both parsed certificates from loadCertificates to the two key-store builders.
     */
    private record Certificates(X509Certificate rootCert, X509Certificate clientCert) {
    }

}

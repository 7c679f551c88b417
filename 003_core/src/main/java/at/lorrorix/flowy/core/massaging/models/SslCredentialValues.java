/*
 * Optional PEM text for mutual TLS. A TLS context is built only when the root certificate, client
 * certificate and private key are all set.
 */
package at.lorrorix.flowy.core.massaging.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SslCredentialValues {

    private String rootCertificate;
    /**
     * Also decrypts an encrypted private key and protects the in-memory key store.
     */
    private String rootCertificatePassword;
    private String clientCertificate;
    private String clientPrivateKey;

}

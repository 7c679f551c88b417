package at.lorrorix.flowy.core.helpers;

import at.lorrorix.flowy.core.models.credentials.values.JwtCredentialValues;

import io.jsonwebtoken.Jwts;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.Setter;
import lombok.SneakyThrows;

/**
 * Signs a JWT with the private key of a JWT credential. The claims are the credential's payload,
 * overlaid by the additional payload.
 */
public class JwtHelper {

    private final JwtCredentialValues values;

    /**
     * Claims added to (and overriding) the credential's payload.
     */
    @Setter
    private Map<String, Object> additionalPayload;

    public JwtHelper(final JwtCredentialValues values) {
        this.values = values;
    }

    /**
     * Without a signature algorithm in the credential, one matching the key is chosen.
     */
    @SuppressWarnings("deprecation")
    public String generate() {
        final var claims = new HashMap<String, Object>();
        if (values.getPayload() != null) {
            claims.putAll(values.getPayload());
        }
        if (additionalPayload != null) {
            claims.putAll(additionalPayload);
        }

        final var builder = Jwts.builder().claims(claims);
        final var privateKey = getPrivateKey();
        if (values.getSignatureAlgorithm() == null) {
            builder.signWith(privateKey);
        } else {
            builder.signWith(privateKey, values.getSignatureAlgorithm());
        }
        return builder.compact();
    }

    /**
     * The key is PKCS#8, as PEM or bare Base64; keyType names its algorithm, e.g. RSA or EC.
     */
    @SneakyThrows
    private PrivateKey getPrivateKey() {
        final var base64 = values.getPrivateKey()
                .replaceAll("-----(BEGIN|END)[A-Z ]*-----", "")
                .replaceAll("\\s", "");
        final var keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64));
        return KeyFactory.getInstance(values.getKeyType()).generatePrivate(keySpec);
    }
}

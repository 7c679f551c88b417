/*
 * Mutable Lombok bean holding JWT signing inputs: a claims payload, private key text and its key
 * type, plus a jjwt signature algorithm.
 */
package at.lorrorix.flowy.core.models.credentials.values;

import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class JwtCredentialValues {

    private Map<String, Object> payload;

    @NotBlank
    private String privateKey;

    @NotBlank
    private String keyType;

    /**
     * Carries no validation constraint, so it may be null.
     */
    private SignatureAlgorithm signatureAlgorithm;

}

package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.CredentialEncryptionType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Whether one credential field (a dotted path such as "auth.password") is stored encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class CredentialFieldEncryptionStatus implements Serializable {

    private String field;

    private CredentialEncryptionType type;
}

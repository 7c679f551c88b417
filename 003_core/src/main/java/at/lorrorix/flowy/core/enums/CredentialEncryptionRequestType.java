/*
 * Three request states for a credential value: plain, encrypt now, or already encrypted.
 */
package at.lorrorix.flowy.core.enums;

public enum CredentialEncryptionRequestType {

    PLAIN,
    ENCRYPT,
    ENCRYPTED
}

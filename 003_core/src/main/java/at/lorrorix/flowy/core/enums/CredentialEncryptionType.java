/*
 * Two forms a stored credential can take: plain or encrypted.
 */
package at.lorrorix.flowy.core.enums;

public enum CredentialEncryptionType {

    PLAIN,
    ENCRYPTED
}

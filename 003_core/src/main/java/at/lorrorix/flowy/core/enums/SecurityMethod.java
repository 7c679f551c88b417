/*
 * Cryptographic methods: AES encryption or HMAC-SHA256 message signing.
 */
package at.lorrorix.flowy.core.enums;

public enum SecurityMethod {

    AES,
    HMAC_SHA256
}

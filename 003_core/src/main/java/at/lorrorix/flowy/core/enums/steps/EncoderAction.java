/*
 * Selects one of seven text transformations, ranging from URL coding to Base64.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum EncoderAction {
    URL_ENCODE,
    URL_DECODE,
    ENCODE_HTML_SPECIAL_CHARS,
    REMOVE_HTML_TAGS,
    CHANGE_ENCODING,
    BASE64_ENCODE,
    BASE64_DECODE
}

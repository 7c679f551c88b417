/*
 * Response pairing a captcha key with its Base64-encoded JPEG image.
 */
package at.lorrorix.flowy.admin.features.captcha;

public record CreateCaptcha(String key, String image) {
}

/*
 * Carries a QR code image as a Base64 PNG string back to the client.
 */
package at.lorrorix.flowy.admin.features.auth.models;

public record QRResponse(String qrCode) {
}

/*
 * Immutable record that carries a single API key string, read through apiKey().
 */
package at.lorrorix.flowy.admin.features.user.models;

public record UserApiKey (String apiKey) {}

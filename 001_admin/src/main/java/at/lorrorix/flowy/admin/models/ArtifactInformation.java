/*
 * Immutable carrier pairing an artifact's id and file name with its size.
 */
package at.lorrorix.flowy.admin.models;

public record ArtifactInformation(long id, String filename, long size) {
}

/*
 * Marker interface with no members that bounds ConnectionCreator's credential value type.
 */
package at.lorrorix.flowy.core.components;

public interface CredentialValues {
}

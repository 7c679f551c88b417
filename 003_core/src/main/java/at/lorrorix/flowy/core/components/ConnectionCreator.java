/*
 * Builds a connection or client of type R from typed credential values.
 */
package at.lorrorix.flowy.core.components;

public interface ConnectionCreator<R, T extends CredentialValues> {

	R create(final T credentialValues);
}

/*
 * Opens and connects a JSch SSH session from stored credential values. A private key with its
 * optional passphrase is registered as an identity, and a password is set when present; either may
 * be absent. When a public key is supplied, preparePublicKey records it as the known host key of
 * the target host. connect then runs with a 20-second timeout.
 */
package at.lorrorix.flowy.core.steps.ssh;

import at.lorrorix.flowy.core.components.ConnectionCreator;
import at.lorrorix.flowy.core.exceptions.BadCredentialException;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import io.jsonwebtoken.lang.Strings;

import java.util.Base64;

import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class SshConnectionCreator implements ConnectionCreator<Session, SshKeyCredentialValues> {

	/**
	 * 20000 ms, i.e. 20 seconds, the limit passed to connect.
	 */
	private static final int DEFAULT_TIMEOUT_IN_MSEC = 20000;

	/**
	 * SneakyThrows lets JSchException escape without a throws clause.
	 */
	@Override
	@SneakyThrows
	public Session create(final SshKeyCredentialValues values) {
		final var jsch = new JSch();

		// A null or empty private key skips identity setup, which leaves password login only.
		if (Strings.hasLength(values.getPrivateKey())) {
			final byte[] passphrase = Strings.hasLength(values.getPassphrase()) ? values.getPassphrase().getBytes() : null;
			jsch.addIdentity(null, values.getPrivateKey().getBytes(), null, passphrase);
		}

		final Session session = jsch.getSession(values.getUsername(), values.getHost(), values.getPort());

		if (Strings.hasLength(values.getPassword())) {
			session.setPassword(values.getPassword());
		}

		if (values.getPublicKey() != null) {
			this.preparePublicKey(values, jsch);
		} else {
			session.setConfig("StrictHostKeyChecking", "no");
		}

		session.connect(DEFAULT_TIMEOUT_IN_MSEC);
		return session;
	}

	@SneakyThrows
	private void preparePublicKey(final @NonNull SshKeyCredentialValues values, final @NonNull JSch jsch) {
		// Expects the OpenSSH line layout: type, Base64 key and an optional comment, separated by
		// single spaces. "ssh-ed25519 AAAA user" gives key AAAA and comment user. Fewer than two
		// tokens fail with BadCredentialException.
		final String[] keyParts = values.getPublicKey().split(" ");
		if (keyParts.length < 2) {
			throw new BadCredentialException("Invalid SSH public key format");
		}
		final String key = keyParts[1];
		final String comment = keyParts.length > 2 ? keyParts[2] : null;

		// key type 0: the type is derived from the key bytes
		jsch.getHostKeyRepository().add(
				new HostKey(
						values.getHost(),
						0,
						Base64.getDecoder().decode(key.getBytes()),
						comment),
				null);
	}

}

/*
 * Credential client for SMTP that carries a MailSenderWrapper alongside the id, last-update time
 * and credential type kept by BaseCredentialClient.
 */
package at.lorrorix.flowy.core.models;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import java.io.IOException;
import java.time.OffsetDateTime;

import lombok.Getter;

@Getter
public final class SmtpClient extends BaseCredentialClient {

	private final MailSenderWrapper mailSenderWrapper;

	public SmtpClient(final long id, final OffsetDateTime lastUpdated, final ProcessCredentialType type,
	                  final MailSenderWrapper mailSenderWrapper) {
		super(id, lastUpdated, type);
		this.mailSenderWrapper = mailSenderWrapper;
	}

	/**
	 * Empty, so closing this client releases nothing held by the mail sender wrapper.
	 */
	@Override
	public void close() throws IOException {
		// Nothing to do
	}
}

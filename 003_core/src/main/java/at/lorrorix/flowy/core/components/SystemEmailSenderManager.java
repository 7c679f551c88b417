/*
 * Builds the mail sender for system mail from an active SMTP credential flagged as system. The
 * stored credential is read as SmtpCredentialValues through CredentialsSecurity and passed, with
 * the credential's name, to MailSender.create. When no such credential exists the result is empty,
 * so callers must handle having no system sender.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.MailSenderWrapper;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;
import at.lorrorix.flowy.core.repositories.ProcessCredentialRepository;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public final class SystemEmailSenderManager {

  CredentialsSecurity credentialsSecurity;
  MailSender mailSender;
  ProcessCredentialRepository processCredentialRepository;

  public Optional<MailSenderWrapper> getMailSender() {

    final var processCredentialOptional =
        processCredentialRepository.findByTypeAndIsSystemAndStatus(
            ProcessCredentialType.SMTP,
            true,
            ActiveStatus.ACTIVE
        );

    if (processCredentialOptional.isPresent()) {

      final var credentials =
          credentialsSecurity.getValues(
              processCredentialOptional.get(),
              SmtpCredentialValues.class
          );

      // Optional.of requires create to return a non-null wrapper, otherwise a NullPointerException
      // is thrown here.
      return Optional.of(mailSender.create(credentials, processCredentialOptional.get().getName()));
    }
    return Optional.empty();
  }
}

/*
 * Sends registration and password-reset emails to a user through the mail sender that the system
 * sender manager supplies, and does nothing when that manager returns no sender. Each public
 * method puts the user's register token and name into a template variable map. It then builds
 * EmailProperties from the user's address, a title prefixed with the environment name, a system
 * template name and the frontend default locale, and passes the sender and properties to
 * MailSender. Only the registration path turns an SMTP rejection of the recipient into a
 * bad-request error.
 */
package at.lorrorix.flowy.admin.services;

import at.lorrorix.flowy.core.components.MailSender;
import at.lorrorix.flowy.core.components.SystemEmailSenderManager;
import at.lorrorix.flowy.core.entities.UserEntity;
import at.lorrorix.flowy.core.enums.SystemTemplate;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.models.EmailProperties;

import jakarta.mail.SendFailedException;

import java.util.Arrays;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.springframework.mail.MailSendException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class EmailService {

  private final MailSender mailSender;

  private final FrontendGlobalSettingManager frontendGlobalSettingManager;

  private final SystemEmailSenderManager systemEmailSenderManager;

  @SneakyThrows
  public void sendRegisterTokenEmail(final UserEntity userEntity) {
    final var javaMailSenderOptional = systemEmailSenderManager.getMailSender();
    // When no sender is configured, the email is skipped without any error reaching the caller.
    if (javaMailSenderOptional.isPresent()) {
      final var variables = new HashMap<String, Object>();
      variables.put("token", userEntity.getRegisterToken());
      variables.put("flowy_username", userEntity.getName());

      final var emailProperties = new EmailProperties(
          userEntity.getEmail(),
          getFullTitle("user registration"),
          SystemTemplate.USER_REGISTRATION.name(),
          frontendGlobalSettingManager.getValues().getDefaultLocale(),
          variables
      );

      try {
        mailSender.send(javaMailSenderOptional.get(), emailProperties);
      } catch (final MailSendException exception) {
        // An SMTP rejection of the recipient arrives as a SendFailedException whose next exception
        // is an SMTPAddressFailedException, and any such entry among the message exceptions marks
        // the address as unusable.
        final var isAddressFailed = Arrays.stream(exception.getMessageExceptions())
            .anyMatch(e -> e instanceof SendFailedException failedException
                && failedException.getNextException() instanceof SMTPAddressFailedException);

        if (isAddressFailed) {
          throw new HttpBadRequestException("Unsupported email address");
        }

        // Every other send failure is rethrown unchanged.
        throw exception;
      }
    }
  }

  @SneakyThrows
  public void sendForgotPasswordEmail(final UserEntity userEntity) {
    final var javaMailSenderOptional = systemEmailSenderManager.getMailSender();
    if (javaMailSenderOptional.isPresent()) {
      final var variables = new HashMap<String, Object>();
      variables.put("token", userEntity.getRegisterToken());
      variables.put("flowy_username", userEntity.getName());

      final var emailProperties = new EmailProperties(
          userEntity.getEmail(),
          getFullTitle("forgot password"),
          SystemTemplate.FORGOT_PASSWORD.name(),
          frontendGlobalSettingManager.getValues().getDefaultLocale(),
          variables
      );

      // Unlike registration, every send failure here propagates unchanged, including a rejected
      // recipient address.
      mailSender.send(javaMailSenderOptional.get(), emailProperties);
    }
  }

  private String getFullTitle(final String title) {
    // With environment name "test" and title "forgot password", this gives "Flowy test: forgot
    // password".
    return "Flowy %s: %s".formatted(
        frontendGlobalSettingManager.getValues().getEnvironmentName(),
        title
    );
  }
}

/*
 * Builds SMTP senders from stored credentials and sends HTML mails rendered from a text template.
 * create wraps a configured JavaMailSenderImpl together with a sender address and a credential
 * name. send uses that wrapper to build a multipart UTF-8 message, fill in recipients, attachments
 * and body, and deliver it.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.models.EmailProperties;
import at.lorrorix.flowy.core.models.MailSenderWrapper;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;

import jakarta.mail.MessagingException;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.SneakyThrows;

import org.springframework.context.annotation.Lazy;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public final class MailSender {

    private final TextTemplateProcessor textTemplateProcessor;

    public MailSender(@Lazy final TextTemplateProcessor textTemplateProcessor) {
        this.textTemplateProcessor = textTemplateProcessor;
    }

    public void send(final MailSenderWrapper mailSenderWrapper, final EmailProperties emailProperties) throws MessagingException {
        final var message = mailSenderWrapper.getJavaMailSender().createMimeMessage();
        final var helper = new MimeMessageHelper(message, true, StandardCharsets.UTF_8.name());

        // The to-list is split on commas without trimming the pieces.
        helper.setTo(emailProperties.getEmailTo().split(","));
        // A null or empty from in the properties falls back to the wrapper's address.
        final var from = StringUtils.hasLength(emailProperties.getEmailFrom()) ?
                emailProperties.getEmailFrom() : mailSenderWrapper.getAddressFrom();
        helper.setFrom(from);
        helper.setSubject(emailProperties.getSubject());
        if (emailProperties.getAttachments() != null) {
            for (final var dataSource : emailProperties.getAttachments()) {
                helper.addAttachment(dataSource.getName(), dataSource);
            }
        }
        if (emailProperties.getCc() != null) {
            // The helper methods let these lambdas call addCc and addBcc, which throw the checked
            // MessagingException.
            emailProperties.getCc().forEach(cc -> addCc(helper, cc));
        }
        if (emailProperties.getBcc() != null) {
            emailProperties.getBcc().forEach(bcc -> addBcc(helper, bcc));
        }

        final var text = textTemplateProcessor.process(emailProperties.getTemplate(),
                emailProperties.getVariables(), emailProperties.getLocale());
        // Passing true sends the rendered template as HTML.
        helper.setText(text, true);

        try {
            mailSenderWrapper.getJavaMailSender().send(message);
        } catch (final MailAuthenticationException exception) {
            // Only authentication failures are rewrapped, naming the credential; other mail
            // exceptions propagate unchanged.
            throw new IllegalStateException(String.format("Credentials #%s failed to authenticate",
                    mailSenderWrapper.getProcessCredentialName()), exception);
        }
    }

    public MailSenderWrapper create(final SmtpCredentialValues smtpCredentialValues, final String processCredentialName) {
        // Each call makes a new sender; nothing is cached or shared between credentials.
        final var mailSender = new JavaMailSenderImpl();
        mailSender.setHost(smtpCredentialValues.getHost());
        mailSender.setPort(smtpCredentialValues.getPort());
        mailSender.setUsername(smtpCredentialValues.getUsername());
        mailSender.setPassword(smtpCredentialValues.getPassword());

        final Properties props = mailSender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        // SMTP authentication and STARTTLS are always switched on; the three timeouts come from
        // the credential values.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", smtpCredentialValues.getConnectionTimeout());
        props.put("mail.smtp.timeout", smtpCredentialValues.getTimeout());
        props.put("mail.smtp.writetimeout", smtpCredentialValues.getWriteTimeout());

        // A null or empty sender address falls back to the username, which then serves as the
        // default from address in send.
        final var addressFrom = StringUtils.hasLength(smtpCredentialValues.getSenderAddress()) ?
                smtpCredentialValues.getSenderAddress() : smtpCredentialValues.getUsername();

        return new MailSenderWrapper(mailSender, addressFrom, processCredentialName);
    }

    @SneakyThrows
    private void addCc(final MimeMessageHelper helper, final String cc) {
        helper.addCc(cc);
    }

    @SneakyThrows
    private void addBcc(final MimeMessageHelper helper, final String bcc) {
        helper.addBcc(bcc);
    }
}

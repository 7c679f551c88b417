/*
 * Immutable pairing of a Spring mail sender with its from-address and the name of its process
 * credential; equality compares all three.
 */
package at.lorrorix.flowy.core.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.mail.javamail.JavaMailSenderImpl;

@EqualsAndHashCode
@ToString
@Getter
@AllArgsConstructor
public final class MailSenderWrapper {

    private final JavaMailSenderImpl javaMailSender;
    private final String addressFrom;
    private final String processCredentialName;

}

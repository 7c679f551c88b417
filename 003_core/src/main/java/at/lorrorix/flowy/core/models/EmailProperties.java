/*
 * Immutable bundle of what one templated email needs: recipients, sender, subject, attachments,
 * template name, locale and the template's variables.
 */
package at.lorrorix.flowy.core.models;

import jakarta.activation.DataSource;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class EmailProperties {
    private final String emailTo;
    private final String emailFrom;
    private final String subject;
    private final List<String> cc;
    private final List<String> bcc;
    private final List<DataSource> attachments;
    private final String template;
    private final String locale;
    private final Map<String, Object> variables;

    /**
     * Shorter form for a plain templated mail: sender, cc, bcc and attachments are all set to
     * null, so null rather than an empty list marks them as absent.
     */
    public EmailProperties(final String emailTo,
                           final String subject,
                           final String template,
                           final String locale,
                           final Map<String, Object> variables) {
        this.emailTo = emailTo;
        this.emailFrom = null;
        this.subject = subject;
        this.cc = null;
        this.bcc = null;
        this.attachments = null;
        this.template = template;
        this.locale = locale;
        this.variables = variables;
    }
}

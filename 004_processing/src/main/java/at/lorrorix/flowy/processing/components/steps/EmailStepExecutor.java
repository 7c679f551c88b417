/*
 * Builds one outgoing email from step properties whose addresses, variables, attachments and
 * credential name are all looked up in the StepsCache under the event id, then hands an
 * EmailProperties to MailSender with the SMTP sender that CredentialsManager returns for the
 * resolved credential name. All lookups and attachment encoding happen on the calling thread
 * before any dispatch, so the async task only sends an already finished EmailProperties. On the
 * synchronous path a send exception propagates out of execute. On the async path it is caught on
 * the pool thread and goes to ProcessStepLogger and the log instead.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.MailSender;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.EmailProperties;
import at.lorrorix.flowy.core.models.steps.properties.EmailStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.email.EmailStepAttachment;
import at.lorrorix.flowy.processing.components.ProcessStepLogger;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import jakarta.activation.DataSource;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Runs one email step: resolves every address, variable and attachment through the event's cache,
 * then sends either on the calling thread or on the emailExecutor pool.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public final class EmailStepExecutor implements StepExecutor<EmailStepProperties> {

    private final CredentialsManager credentialsManager;
    private final StepsCache stepsCache;
    private final MailSender mailSender;
    private final ObjectMapper objectMapper;
    private final ThreadPoolTaskExecutor emailExecutor;
    private final ProcessStepLogger processStepLogger;

    /**
     * Created here rather than injected, so XML attachments use a default XmlMapper while JSON
     * attachments use the injected ObjectMapper with its application configuration.
     */
    private final XmlMapper xmlMapper = new XmlMapper();

    @Override
    public void execute(final StepArguments<EmailStepProperties> stepArguments) {
        var properties = stepArguments.getStep().getProperties();

        // Must run before the EmailProperties constructor, which reads the subject from this map.
        // The step's variables therefore need a "subject" key whose resolved value is non-null, or
        // the toString call below throws.
        var variables = this.buildVariables(stepArguments, properties.getVariables());
        var to = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getTo(), String.class);
        var from = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getFrom(), String.class);
        var ccs = this.buildCopies(stepArguments, properties.getCc());
        var bccs = this.buildCopies(stepArguments, properties.getBcc());
        var attachments = this.buildAttachments(stepArguments, properties.getAttachments());

        // The same variables map supplies the subject and is also passed whole as the template
        // variables, alongside the raw text template and locale from the step.
        var emailProperties = new EmailProperties(to,
                from,
                variables.get("subject").toString(),
                ccs,
                bccs,
                attachments,
                properties.getTextTemplate(),
                properties.getLocale(),
                variables);

        // Resolved through the cache like the addresses, so the credential name can be an
        // expression rather than a fixed name.
        var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        // Async sends return immediately, so execute finishes before delivery and the step cannot
        // see a delivery failure.
        if (properties.isAsync()) {
            this.asyncSend(credentialName, emailProperties, stepArguments);
        } else {
            this.send(credentialName, emailProperties);
        }

        // On the async path this runs right after dispatch, so it does not show that the mail was
        // actually sent.
        log.debug("SEND EMAIL with variables [{}] and template [{}]", variables, properties.getTextTemplate());
    }

    @Override
    public StepType getType() {
        return StepType.EMAIL;
    }

    /**
     * A null list gives an empty, modifiable list instead of null, so EmailProperties always
     * receives a list. Entries are resolved one by one and keep their order.
     */
    private List<String> buildCopies(final StepArguments<EmailStepProperties> stepArguments, final List<String> copies) {
        if (copies != null) {
            return copies.stream()
                    .map(copy -> stepsCache.safeGet(stepArguments.getEventEntity().getId(), copy, String.class))
                    .collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * Each configured value is turned into its string form and resolved as Object, so a non-string
     * value is looked up by its toString. The variables map and each of its values must be
     * non-null.
     */
    private Map<String, Object> buildVariables(final StepArguments<EmailStepProperties> stepArguments,
            final Map<String, Object> variables) {
        var preparedVariables = new HashMap<String, Object>();
        variables.forEach((key, value) -> preparedVariables.put(key,
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), value.toString(), Object.class)));

        return preparedVariables;
    }

    /**
     * Same null handling as buildCopies: no attachments configured yields an empty list, and the
     * order of the configured attachments is kept.
     */
    private List<DataSource> buildAttachments(final StepArguments<EmailStepProperties> stepArguments,
            final List<EmailStepAttachment> inputAttachments) {
        if (inputAttachments != null) {
            return inputAttachments.stream()
                    .map(inputAttachment -> this.buildAttachment(stepArguments, inputAttachment))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * The content type chooses the byte encoding. Binary types expect Base64 text and decode it,
     * JSON and XML serialize the resolved object, and any other type takes its toString as UTF-8.
     * For example, a resolved map with a=1 under APPLICATION_JSON becomes the bytes of {"a":1}.
     * SneakyThrows lets Jackson's checked exception escape undeclared.
     */
    @SneakyThrows
    private DataSource buildAttachment(final StepArguments<EmailStepProperties> stepArguments,
            final EmailStepAttachment inputAttachment) {
        var name = stepsCache.safeGet(stepArguments.getEventEntity().getId(), inputAttachment.getName(), String.class);
        var rawContent = stepsCache.safeGet(stepArguments.getEventEntity().getId(), inputAttachment.getContent(), Object.class);
        final var contentType = inputAttachment.getContentType();

        final var content = switch (contentType) {
            case APPLICATION_PDF, IMAGE_GIF, IMAGE_JPEG, IMAGE_PNG, IMAGE_SVG -> Base64.getDecoder().decode(rawContent.toString());
            case APPLICATION_JSON -> objectMapper.writeValueAsString(rawContent).getBytes(StandardCharsets.UTF_8);
            case APPLICATION_XML -> xmlMapper.writeValueAsString(rawContent).getBytes(StandardCharsets.UTF_8);
            default -> rawContent.toString().getBytes(StandardCharsets.UTF_8);
        };

        // The enum's value supplies the MIME type string, and the resolved name becomes the
        // attachment's file name.
        var dataSource = new ByteArrayDataSource(content, contentType.getValue());
        dataSource.setName(name);
        return dataSource;
    }

    /**
     * SneakyThrows rethrows checked exceptions from credential lookup or sending unchanged, so on
     * the synchronous path they reach the caller of execute.
     */
    @SneakyThrows
    private void send(final String credentialName, final EmailProperties emailProperties) {
        var emailSender = credentialsManager.getSmtpSender(credentialName);
        mailSender.send(emailSender, emailProperties);
    }

    private void asyncSend(final String credentialName,
            final EmailProperties emailProperties,
            final StepArguments<EmailStepProperties> stepArguments) {
        // The catch sits inside the task because nothing would otherwise observe a failure on the
        // pool thread. It records the error against this step and logs it with the stack trace.
        emailExecutor.execute(() -> {
            try {
                this.send(credentialName, emailProperties);
            } catch (Exception e) {
                processStepLogger.error(stepArguments, e);
                log.error("EMAIL sending error: [{}]", e.getMessage(), e);
            }
        });
    }

}

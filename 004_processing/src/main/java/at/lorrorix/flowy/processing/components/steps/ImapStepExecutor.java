/*
 * Runs an IMAP step by resolving credentials and a folder name, connecting a mail store, and
 * dispatching on the configured action to search, flag, delete-mark or read attachments from
 * messages. Folder name, filters, limits and email ids are all scripts, evaluated against the
 * event's current steps cache. execute connects the store and obtains the folder, each action
 * opens that folder in the mode it needs, and the try-with-resources blocks close the folder and
 * then the store when the action returns. The search and attachment actions write their results
 * into the steps cache under the event id and the configured target object, where later steps read
 * them.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.FetchImapReadType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.ImapCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.ImapStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.imap.AttachmentsFilters;
import at.lorrorix.flowy.core.models.steps.properties.imap.EmailIdFilters;
import at.lorrorix.flowy.core.models.steps.properties.imap.SearchFilters;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.exceptions.ImapMessageNotFoundException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.CacheFileService;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.MessageIDTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.util.BASE64DecoderStream;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Lombok makes every collaborator a private final constructor-injected field, so an instance keeps
 * no per-step data and all step input flows through StepArguments and the steps cache.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class ImapStepExecutor implements StepExecutor<ImapStepProperties> {

    /**
     * Store protocol passed to Session.getStore; SSL is switched separately through the
     * mail.imap.ssl.enable session property.
     */
    private static final String IMAP_PROTOCOL = "imap";
    /**
     * Fallback folder used when no folder script is set or when the script yields an empty string.
     */
    private static final String INBOX_FOLDER = "INBOX";
    /**
     * A message must match this MIME pattern before its parts are scanned, so a non-multipart
     * message yields an empty attachment list.
     */
    private static final String ATTACHMENT_MIME_TYPE = "multipart/*";

    CacheFileService cacheFileService;
    CredentialsManager credentialsManager;
    ScriptEngineFactory scriptEngineFactory;
    StepsCache stepsCache;
    ScriptVariablesApplier scriptVariablesApplier;

    /**
     * SneakyThrows rethrows checked mail and IO errors unchecked, keeping the StepExecutor
     * signature free of them. The folder is obtained here but not opened. Flag actions open it
     * read-write, search and attachments open it read-only. An action not listed falls to the
     * empty default and does nothing beyond connecting.
     */
    @SneakyThrows({MessagingException.class, IOException.class})
    @Override
    public void execute(final StepArguments<ImapStepProperties> stepArguments) {
        final var credentials = getCredentials(stepArguments);
        final Properties props = new Properties();
        // The step's sslEnable flag becomes the string "true" or "false" in the properties of the
        // new Session created for this call.
        props.setProperty("mail.imap.ssl.enable", String.valueOf(stepArguments.getStep().getProperties().isSslEnable()));
        final Session session = Session.getInstance(props);
        try (final Store store = session.getStore(IMAP_PROTOCOL)) {
            store.connect(credentials.getHost(), credentials.getPort(), credentials.getUsername(), credentials.getPassword());
            final var folderName = getFolderName(stepArguments);
            try (final Folder folder = store.getFolder(folderName)) {
                switch (stepArguments.getStep().getProperties().getAction()) {
                    case SEARCH -> search(stepArguments, folder);
                    case MARK_READ -> markRead(stepArguments, folder);
                    case MARK_UNREAD -> markUnread(stepArguments, folder);
                    case DELETE -> delete(stepArguments, folder);
                    case ATTACHMENTS -> attachments(stepArguments, folder);
                    default -> { }
                }
            }
        }
    }

    @Override
    public StepType getType() {
        return StepType.IMAP;
    }

    /**
     * The credential name property goes through stepsCache.safeGet for this event, which yields a
     * String. The credentials manager then loads the host, port, username and password used by
     * store.connect.
     */
    private ImapCredentialValues getCredentials(final StepArguments<ImapStepProperties> stepArguments) {
        final var credentialName = stepsCache.safeGet(
            stepArguments.getEventEntity().getId(),
            stepArguments.getStep().getProperties().getCredentialName(),
            String.class
        );
        return credentialsManager.getValues(credentialName, ImapCredentialValues.class);
    }

    /**
     * The folder must be opened read-write before the search in findMessageById and before the
     * flag change.
     */
    private void markUnread(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws MessagingException {
        folder.open(Folder.READ_WRITE);
        final var message = findMessageById(stepArguments, folder);
        message.setFlag(Flags.Flag.SEEN, false);
    }

    private void markRead(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws MessagingException {
        folder.open(Folder.READ_WRITE);
        final var message = findMessageById(stepArguments, folder);
        message.setFlag(Flags.Flag.SEEN, true);
    }

    /**
     * Only the DELETED flag is set here; nothing in this class calls expunge.
     */
    private void delete(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws MessagingException {
        folder.open(Folder.READ_WRITE);
        final var message = findMessageById(stepArguments, folder);
        message.setFlag(Flags.Flag.DELETED, true);
    }

    /**
     * The folder is opened read-only because attachments are only read, then the message found by
     * id is passed to processAttachments.
     */
    private void attachments(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws IOException, MessagingException {
        folder.open(Folder.READ_ONLY);
        final var message = findMessageById(stepArguments, folder);
        processAttachments(stepArguments, message);
    }

    /**
     * The step's fields must be SearchFilters for this action. When no filter produced a term, the
     * empty AND is not sent and every folder message is taken instead. The first maxResults
     * messages in the returned order are mapped. For example, 40 matches with a limit script
     * yielding 10 map messages 0 to 9. The resulting list, possibly empty, is stored under the
     * target object.
     */
    private void search(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws MessagingException {
        final var fields = (SearchFilters) stepArguments.getStep().getProperties().getFields();
        final var scriptEngine = getScriptEngine(stepArguments);
        folder.open(Folder.READ_ONLY);
        final var searchTerm = prepareSearchFilters(stepArguments, fields, scriptEngine);
        final var rawMessages = searchTerm.getTerms().length > 0 ?
            folder.search(searchTerm) :
            folder.getMessages();
        final var emailMessages = new ArrayList<Map<String, Object>>();
        final int maxResults = getMaxResults(scriptEngine, stepArguments, rawMessages.length, fields.getMaxResults());
        for (int i = 0; i < maxResults; i++) {
            final var message = mapMessage(rawMessages[i]);
            emailMessages.add(message);
        }
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), emailMessages);
    }

    /**
     * The folder property is run as a script, so it may be a literal or an expression over cached
     * values. A null or empty property, or an empty script result, both give INBOX.
     */
    private String getFolderName(final StepArguments<ImapStepProperties> stepArguments) {
        final var scriptEngine = getScriptEngine(stepArguments);
        if (StringUtils.hasLength(stepArguments.getStep().getProperties().getFolder())) {
            final var folder = executeScript(stepArguments, stepArguments.getStep().getProperties().getFolder(), scriptEngine).toString();
            return StringUtils.hasLength(folder) ?
                folder :
                INBOX_FOLDER;
        }
        return INBOX_FOLDER;
    }

    /**
     * A null limit script means no cap and returns messagesCount. Otherwise the script's Integer
     * result caps the count. For example, 25 messages with a result of 5 give 5, and a result of
     * 50 gives 25.
     */
    private int getMaxResults(
        final ScriptEngine scriptEngine,
        final StepArguments<ImapStepProperties> stepArguments,
        final int messagesCount,
        final String maxResultsScript
    ) {
        final Integer maxResults;
        if (maxResultsScript != null) {
            maxResults = (Integer) executeScript(stepArguments, maxResultsScript, scriptEngine);
        } else {
            maxResults = null;
        }
        return maxResults == null ?
            messagesCount :
            Math.min(messagesCount, maxResults);
    }

    /**
     * The caller must have opened the folder. The email-id script is evaluated to a Message-ID
     * header value and the folder is searched for it. When several messages share that id, only
     * the first one returned is used. When there is no match, ImapMessageNotFoundException carries
     * the id.
     */
    private Message findMessageById(final StepArguments<ImapStepProperties> stepArguments, final Folder folder) throws MessagingException {
        final var fields = (EmailIdFilters) stepArguments.getStep().getProperties().getFields();
        final var scriptEngine = getScriptEngine(stepArguments);
        final var messageId = executeScript(stepArguments, fields.getEmailId(), scriptEngine).toString();
        final Optional<Message> messageOptional = Arrays.stream(folder.search(new MessageIDTerm(messageId))).findFirst();
        if (messageOptional.isPresent()) {
            return messageOptional.get();
        } else {
            throw new ImapMessageNotFoundException(messageId);
        }
    }

    /**
     * Each non-empty filter property adds at most one term, and a term is skipped when its script
     * yields an empty list. The terms are combined with AND, so a message must satisfy every
     * sender, recipient, subject, body and read-state filter that is present.
     */
    private AndTerm prepareSearchFilters(
        final StepArguments<ImapStepProperties> stepArguments,
        final SearchFilters fields,
        final ScriptEngine scriptEngine
    ) {
        final var terms = new ArrayList<SearchTerm>();
        if (StringUtils.hasLength(fields.getSender())) {
            final var term = prepareSearchFilter(stepArguments, fields.getSender(), scriptEngine, FromStringTerm::new);
            if (term != null) {
                terms.add(term);
            }
        }
        if (StringUtils.hasLength(fields.getRecipient())) {
            final var term = prepareRecipientSearchFilter(stepArguments, fields.getRecipient(), scriptEngine);
            if (term != null) {
                terms.add(term);
            }
        }
        if (StringUtils.hasLength(fields.getSubject())) {
            final var term = prepareSearchFilter(stepArguments, fields.getSubject(), scriptEngine, SubjectTerm::new);
            if (term != null) {
                terms.add(term);
            }
        }
        if (StringUtils.hasLength(fields.getBody())) {
            final var term = prepareSearchFilter(stepArguments, fields.getBody(), scriptEngine, BodyTerm::new);
            if (term != null) {
                terms.add(term);
            }
        }
        final var readTerm = prepareReadTerm(fields.getReadType());
        if (readTerm != null) {
            terms.add(prepareReadTerm(fields.getReadType()));
        }
        return new AndTerm(terms.toArray(SearchTerm[]::new));
    }

    /**
     * The script result may be a single value or a List. A list becomes an OR of one term per
     * element, so a sender script yielding two addresses matches mail from either one. Other
     * values are converted with toString. The supplier decides which term type is built.
     */
    private SearchTerm prepareSearchFilter(
        final StepArguments<ImapStepProperties> stepArguments,
        final String filter,
        final ScriptEngine scriptEngine,
        final Function<String, SearchTerm> supplier
    ) {
        final var value = executeScript(stepArguments, filter, scriptEngine);
        if (value instanceof List<?> valueList) {
            final var terms = new ArrayList<SearchTerm>();
            valueList.forEach(v -> terms.add(supplier.apply(v.toString())));
            return !terms.isEmpty() ?
                new OrTerm(terms.toArray(SearchTerm[]::new)) :
                null;
        } else {
            return supplier.apply(value.toString());
        }
    }

    /**
     * Uses the same list-or-single handling as prepareSearchFilter, but each value expands into a
     * TO, CC or BCC match. A list of two recipients therefore gives an OR of two three-way ORs.
     */
    private SearchTerm prepareRecipientSearchFilter(
        final StepArguments<ImapStepProperties> stepArguments,
        final String filter,
        final ScriptEngine scriptEngine
    ) {
        final var value = executeScript(stepArguments, filter, scriptEngine);
        if (value instanceof List<?> valueList) {
            final var terms = new ArrayList<SearchTerm>();
            valueList.forEach(v -> terms.add(prepareRecipientSearchFilter(v.toString())));
            return !terms.isEmpty() ?
                new OrTerm(terms.toArray(SearchTerm[]::new)) :
                null;
        } else {
            return prepareRecipientSearchFilter(value.toString());
        }
    }

    /**
     * Matches the value in any one of the three recipient header types.
     */
    private SearchTerm prepareRecipientSearchFilter(final String value) {
        final var orTerms = new ArrayList<SearchTerm>();
        orTerms.add(new RecipientStringTerm(Message.RecipientType.TO, value));
        orTerms.add(new RecipientStringTerm(Message.RecipientType.CC, value));
        orTerms.add(new RecipientStringTerm(Message.RecipientType.BCC, value));
        return new OrTerm(orTerms.toArray(SearchTerm[]::new));
    }

    /**
     * Read types other than READ and UNREAD return null, so no read-state term is added to the
     * search.
     */
    private SearchTerm prepareReadTerm(final FetchImapReadType type) {
        return switch (type) {
            case READ -> new FlagTerm(new Flags(Flags.Flag.SEEN), true);
            case UNREAD -> new FlagTerm(new Flags(Flags.Flag.SEEN), false);
            default -> null;
        };
    }

    /**
     * Flattens a message into the cache map keys id, subject, body, sender, recipients and
     * receivedDate; the cast expects messages from the IMAP provider. A missing From or recipient
     * header yields an empty list rather than null, and addresses are stored in their string form.
     */
    @SneakyThrows({MessagingException.class, IOException.class})
    private Map<String, Object> mapMessage(final Message message) {
        final var imapMessage = (IMAPMessage) message;
        final Map<String, Object> result = new HashMap<>();
        result.put("id", imapMessage.getMessageID());
        result.put("subject", imapMessage.getSubject());
        result.put("body", prepareContent(imapMessage));
        result.put("sender", Arrays.stream(Optional.ofNullable(imapMessage.getFrom()).orElse(new Address[0])).map(Address::toString).collect(Collectors.toList()));
        result.put("recipients", Arrays.stream(Optional.ofNullable(imapMessage.getAllRecipients()).orElse(new Address[0])).map(Address::toString).collect(Collectors.toList()));
        result.put("receivedDate", imapMessage.getReceivedDate());
        return result;
    }

    /**
     * A script engine type set on the step overrides the one carried by the step arguments, and
     * the factory is asked for the engine on every call.
     */
    private ScriptEngine getScriptEngine(final StepArguments<ImapStepProperties> stepArguments) {
        final var type = Objects.isNull(stepArguments.getStep().getProperties().getScriptEngine()) ?
            stepArguments.getScriptEngine() :
            stepArguments.getStep().getProperties().getScriptEngine();
        return scriptEngineFactory.get(type);
    }

    /**
     * Each evaluation reads the event's cache as it is now, so values written by earlier steps are
     * visible. They reach the script both as text substituted by the variables applier and as a
     * copied map of engine variables.
     */
    private Object executeScript(final StepArguments<ImapStepProperties> stepArguments, final String script, final ScriptEngine scriptEngine) {
        final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
        final var preparedScript = scriptVariablesApplier.applyVariables(script, cacheVariables);
        final var variables = new HashMap<>(cacheVariables);
        final var scriptBody = ScriptBody.builder()
            .resultScript(preparedScript)
            .variables(variables)
            .build();
        return scriptEngine.execute(scriptBody);
    }

    /**
     * A plain text message returns its content directly and a multipart message is handed to the
     * part walk. Any other type, such as a single-part HTML message, gives a null body.
     */
    private String prepareContent(final Message message) throws MessagingException, IOException {
        if (message.isMimeType("text/plain")) {
            return message.getContent().toString();
        } else if (message.isMimeType("multipart/*")) {
            final var mimeMultipart = (MimeMultipart) message.getContent();
            return prepareContent(mimeMultipart);
        } else {
            return null;
        }
    }

    /**
     * Walks the parts in order and skips any disposed as attachment. HTML parts are appended as
     * they come, and a nested multipart is walked recursively. The first plain text part is
     * appended after a newline and ends the walk, so HTML parts seen before it stay in the result.
     */
    private String prepareContent(final MimeMultipart mimeMultipart) throws MessagingException, IOException {
        final var result = new StringBuilder();
        final var count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            final var bodyPart = mimeMultipart.getBodyPart(i);
            if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
                if (bodyPart.isMimeType("text/plain")) {
                    result.append("\n").append(bodyPart.getContent());
                    break; // Prefer plain text body
                } else if (bodyPart.isMimeType("text/html")) {
                    final var html = (String) bodyPart.getContent();
                    result.append(html);
                } else if (bodyPart.getContent() instanceof MimeMultipart body) {
                    result.append(prepareContent(body));
                }
            }
        }
        return result.toString();
    }

    /**
     * Only top-level parts with an attachment disposition are collected, so attachments inside
     * nested multiparts are not reached. The list, which is empty for a non-multipart message, is
     * stored under the AttachmentsFilters target object.
     */
    public void processAttachments(
        final StepArguments<ImapStepProperties> stepArguments,
        final Message message
    ) throws IOException, MessagingException {
        final var attachments = new ArrayList<Map<String, Object>>();
        if (message.isMimeType(ATTACHMENT_MIME_TYPE)) {
            final var multiPart = (Multipart) message.getContent();
            final var numberOfParts = multiPart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                final var part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                    attachments.add(getAttachment(stepArguments.getStepLogId(), part));
                }
            }
        }
        final var fields = (AttachmentsFilters) stepArguments.getStep().getProperties().getFields();
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), attachments);
    }

    /**
     * The part's bytes are written into a cache file tied to the step log id. Whatever
     * createCacheFile returns is stored as the content, next to the part's file name.
     */
    private Map<String, Object> getAttachment(final long stepLogId, @NonNull final MimeBodyPart part)
        throws MessagingException, IOException {
        final var attachment = new HashMap<String, Object>();
        attachment.put("filename", part.getFileName());
        final Object content;
        // Base64-encoded parts arrive as a decoding stream and are stored as raw decoded bytes.
        // Other text content is stored as its string form, encoded with the platform default charset;
        // any other content is stored as its decoded bytes.
        if (part.getContent() instanceof final BASE64DecoderStream base64DecoderStream) {
            content = cacheFileService.createCacheFile(
                stepLogId,
                null,
                part.getFileName(),
                base64DecoderStream.readAllBytes()
            );
        } else {
            content = cacheFileService.createCacheFile(
                stepLogId,
                null,
                part.getFileName(),
                part.getContent() instanceof final String text ? text.getBytes() : part.getInputStream().readAllBytes()
            );
        }
        attachment.put("content", content);
        return attachment;
    }
}

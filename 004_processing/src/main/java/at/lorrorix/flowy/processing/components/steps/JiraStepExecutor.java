/*
 * Runs one Jira workflow step. First execute resolves the credential. It then switches on the
 * configured action to a private handler and stores that handler's response body in the steps
 * cache, under the fields' target object for the current event. Handlers that send JSON build the
 * body as nested maps in a prepare method, serialize it with the ObjectMapper, record the text as
 * the step's debug log, and only then call the Jira client. Each configured field value is passed
 * through the steps cache with the event id, so a literal and a value produced by an earlier step
 * of the same event are handled the same way.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.JiraCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.JiraStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.jira.AddCommentJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.AttachFileJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.CreateIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.GetIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.SearchIssuesJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.TransitionIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.UpdateIssueJiraStepFields;
import at.lorrorix.flowy.core.models.steps.properties.jira.UserJiraStepFields;
import at.lorrorix.flowy.core.steps.jira.Jira;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.UserNotFoundException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Spring component; its four dependencies arrive through the Lombok-generated constructor over the
 * final fields.
 */
@Component
@RequiredArgsConstructor
public final class JiraStepExecutor implements StepExecutor<JiraStepProperties> {

    /**
     * Per-event value store keyed by the event entity id: field values are read from it and every
     * action result is written back to it.
     */
    private final StepsCache stepsCache;
    private final CredentialsManager credentialsManager;
    private final ObjectMapper objectMapper;
    private final Jira jira;


    /**
     * Credentials are loaded before the action is known, so every action, including read-only
     * lookups, needs a resolvable credential name.
     */
    @Override
    public void execute(@NonNull final StepArguments<JiraStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        final var credentials = getCredentials(stepArguments);

        // A switch expression over the action enum must cover every constant, so a new action will
        // not compile until a case is added here. Each cast assumes the fields object matches the
        // action; a mismatch throws ClassCastException before any request is sent.
        final var result = switch (properties.getAction()) {
            case CREATE_ISSUE -> createIssue(stepArguments, credentials, (CreateIssueJiraStepFields) properties.getFields());
            case UPDATE_ISSUE -> updateIssue(stepArguments, credentials, (UpdateIssueJiraStepFields) properties.getFields());
            case TRANSITION_ISSUE -> transitionIssue(stepArguments, credentials, (TransitionIssueJiraStepFields) properties.getFields());
            case ADD_COMMENT -> addComment(stepArguments, credentials, (AddCommentJiraStepFields) properties.getFields());
            case SEARCH_ISSUES -> searchIssues(stepArguments, credentials, (SearchIssuesJiraStepFields) properties.getFields());
            case GET_ISSUE -> getIssue(stepArguments, credentials, (GetIssueJiraStepFields) properties.getFields());
            case ATTACH_FILE -> attachFile(stepArguments, credentials, (AttachFileJiraStepFields) properties.getFields());
            case GET_USER_INFO -> getUserInfo(stepArguments, credentials, (UserJiraStepFields) properties.getFields());
            case ADD_USER -> addUser(stepArguments, credentials, (UserJiraStepFields) properties.getFields());
        };

        // The result is stored under the target object of the fields, not of the properties, so
        // each action's fields decide where later steps find its response.
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getFields().getTargetObject(), result);
    }

    @Override
    public StepType getType() {
        return StepType.JIRA;
    }


    /**
     * The credential name is itself resolved through the cache, so it can come from an earlier
     * step. The stored values are then loaded as JiraCredentialValues.
     */
    private JiraCredentialValues getCredentials(@NonNull final StepArguments<JiraStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentialName = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        return credentialsManager.getValues(credentialName, JiraCredentialValues.class);
    }


    /**
     * Lombok's SneakyThrows lets the checked JsonProcessingException from serialization escape
     * without a throws clause; the same applies to the other annotated handlers.
     */
    @SneakyThrows
    private Object createIssue(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final CreateIssueJiraStepFields stepFields
    ) {
        final var body = prepareCreateBody(stepArguments.getEventEntity().getId(), stepFields, credentials);
        final var bodyAsString = objectMapper.writeValueAsString(body);
        // The debug log receives the exact request text before the Jira call is made.
        stepArguments.setDebugLog(bodyAsString);
        return jira.createIssue(credentials, bodyAsString).getBody();
    }

    /**
     * Builds the create payload {"fields": {...}}. Project key, issue type and summary go through
     * nonNullSafeGet as required values. Every other field is added only when it is configured and
     * its resolved value is non-null. Resolving an assignee or reporter by email can call Jira,
     * and even create a user, while the body is still being built.
     */
    @NonNull
    @SneakyThrows
    private Map<String, Object> prepareCreateBody(
            final long eventId,
            @NonNull final CreateIssueJiraStepFields stepFields,
            @NonNull final JiraCredentialValues credentials
    ) {
        final var body = new HashMap<String, Object>();
        final var fields = new HashMap<String, Object>();

        // Project and issue type are sent as objects: project key "OPS" becomes {"project":
        // {"key": "OPS"}} and type "Task" becomes {"issuetype": {"name": "Task"}}.
        fields.put("project", Map.of("key", stepsCache.nonNullSafeGet(eventId, stepFields.getProjectKey(), String.class)));
        fields.put("issuetype", Map.of("name", stepsCache.nonNullSafeGet(eventId, stepFields.getIssueType(), String.class)));
        fields.put("summary", stepsCache.nonNullSafeGet(eventId, stepFields.getSummary(), String.class));

        if (stepFields.getDescription() != null) {
            final var description = stepsCache.safeGet(
                    eventId, stepFields.getDescription(), String.class);

            if (description != null) {
                // The plain description string is wrapped in a one-paragraph Atlassian Document
                // Format document (version 1, type doc). For example, "Disk full" becomes doc,
                // then paragraph, then text "Disk full".
                fields.put("description", Map.of(
                                "version", 1,
                                "type", "doc",
                                "content", List.of(
                                        Map.of(
                                                "type", "paragraph",
                                                "content", List.of(Map.of(
                                                        "type", "text",
                                                        "text", stepsCache.safeGet(
                                                                eventId, stepFields.getDescription(), String.class)
                                                ))
                                        )
                                )
                        )
                );
            }
        }

        // An account id takes precedence over an email. With an email, the accountId comes from
        // the first user the lookup returns. If nothing matches, the step either creates a user
        // for that email and uses the returned accountId, or throws UserNotFoundException, which
        // aborts the step before the issue is created.
        if (stepFields.getAssignee().getAccountId() != null || stepFields.getAssignee().getEmail() != null) {
            final String assignee;

            if (stepFields.getAssignee().getAccountId() != null) {
                assignee = stepsCache.safeGet(
                        eventId, stepFields.getAssignee().getAccountId(), String.class);
            } else {
                final var email = stepsCache.nonNullSafeGet(
                        eventId, stepFields.getAssignee().getEmail(), String.class);

                final List<Map<String, Object>> userInfo = (List) jira.getUserInfo(credentials, email).getBody();

                if (userInfo != null && !userInfo.isEmpty()) {
                    assignee = userInfo.get(0).get("accountId").toString();
                } else {

                    if (stepFields.getAssignee().isCreateUserIfNotExists()) {
                        final var users = objectMapper.writeValueAsString(prepareAddUserBody(email));
                        // The add-user response body is cast to a map and its accountId read, so
                        // the new user is assigned in this same create request.
                        assignee = ((Map<?, ?>) jira.addUser(credentials, users).getBody()).get("accountId").toString();
                    } else {
                        throw new UserNotFoundException(email);
                    }
                }
            }

            // Only the account-id branch can give null here, when the cached id resolves to
            // nothing; the assignee is then left out of the payload.
            if (assignee != null) {
                fields.put("assignee", Map.of(
                        "accountId", assignee
                ));
            }
        }

        // The reporter follows the same rules as the assignee: account id first, otherwise email
        // lookup, then optional user creation or UserNotFoundException.
        if (stepFields.getReporter().getAccountId() != null || stepFields.getReporter().getEmail() != null) {
            final String reporter;

            if (stepFields.getReporter().getAccountId() != null) {
                reporter = stepsCache.safeGet(
                        eventId, stepFields.getReporter().getAccountId(), String.class);
            } else {
                final var email = stepsCache.nonNullSafeGet(
                        eventId, stepFields.getReporter().getEmail(), String.class);

                final List<Map<String, Object>> userInfo = (List) jira.getUserInfo(credentials, email).getBody();

                if (userInfo != null && !userInfo.isEmpty()) {
                    reporter = userInfo.get(0).get("accountId").toString();
                } else {

                    if (stepFields.getReporter().isCreateUserIfNotExists()) {
                        final var users = objectMapper.writeValueAsString(prepareAddUserBody(email));
                        reporter = ((Map<?, ?>) jira.addUser(credentials, users).getBody()).get("accountId").toString();
                    } else {
                        throw new UserNotFoundException(email);
                    }
                }
            }

            if (reporter != null) {
                fields.put("reporter", Map.of(
                        "accountId", reporter
                ));
            }
        }

        // Labels may be a literal list, which is used as is, or any other value whose string form
        // is a cache key that resolves to a list. For example, ["ops","urgent"] is sent unchanged.
        if (stepFields.getLabels() != null) {
            final var labels = stepFields.getLabels() instanceof final List<?> list
                    ? (List<String>) list
                    : (List<String>) stepsCache.safeGet(
                    eventId, stepFields.getLabels().toString(), List.class);

            if (labels != null) {
                fields.put("labels", labels);
            }
        }

        // Components follow the same list-or-cache-key rule as labels and are sent as the resolved
        // list of strings.
        if (stepFields.getComponents() != null) {
            final var components = stepFields.getComponents() instanceof final List<?> list
                    ? (List<String>) list
                    : (List<String>) stepsCache.safeGet(
                    eventId, stepFields.getComponents().toString(), List.class);

            if (components != null) {
                fields.put("components", components);
            }
        }

        if (stepFields.getParent() != null) {
            final var parent = stepsCache.safeGet(eventId, stepFields.getParent(), String.class);

            if (parent != null) {
                // A resolved parent key becomes {"parent": {"key": ...}}, placing the new issue
                // under that parent.
                fields.put("parent", Map.of("key", parent));
            }
        }

        // Custom fields are copied last and without resolution, so a custom entry whose key
        // matches a built field, such as "summary", replaces it.
        if (stepFields.getCustomFields() != null) {
            fields.putAll(stepFields.getCustomFields());
        }

        body.put("fields", fields);

        return body;
    }

    /**
     * The body is built before the issue key is resolved in the call arguments, so a failure while
     * building, such as UserNotFoundException, stops the step before the key lookup.
     */
    @SneakyThrows
    private Object updateIssue(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final UpdateIssueJiraStepFields stepFields
    ) {
        final var body = prepareUpdateBody(stepArguments.getEventEntity().getId(), stepFields, credentials);
        final var bodyAsString = objectMapper.writeValueAsString(body);
        stepArguments.setDebugLog(bodyAsString);
        return jira.updateIssue(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getIssueKey(), String.class),
                bodyAsString
        ).getBody();
    }

    /**
     * Builds {"update": {...}} in Jira's operation-list form, where each field maps to a list of
     * operations such as {"set": value}. Only configured fields whose resolved values are non-null
     * are included.
     */
    @NotNull
    @SneakyThrows
    private Map<String, Object> prepareUpdateBody(
            final long eventId,
            @NonNull final UpdateIssueJiraStepFields stepFields,
            @NonNull final JiraCredentialValues credentials
    ) {
        final var body = new HashMap<String, Object>();
        final var update = new HashMap<String, Object>();

        if (stepFields.getSummary() != null) {
            final var summary = stepsCache.safeGet(eventId, stepFields.getSummary(), String.class);

            if (summary != null) {
                // For example, summary "New title" becomes "summary": [{"set": "New title"}].
                update.put("summary", List.of(Map.of("set", summary)));
            }
        }

        if (stepFields.getDescription() != null) {
            final var description = stepsCache.safeGet(eventId, stepFields.getDescription(), String.class);

            if (description != null) {
                // The description is replaced with a one-paragraph Atlassian Document Format
                // document, the same shape the create payload uses.
                update.put("description", List.of(Map.of("set", Map.of(
                        "version", 1,
                        "type", "doc",
                        "content", List.of(Map.of(
                                "type", "paragraph",
                                "content", List.of(Map.of(
                                        "type", "text",
                                        "text", description
                                ))
                        ))
                ))));
            }
        }

        // The assignee is resolved as for creation: account id, otherwise email lookup, otherwise
        // optional user creation or UserNotFoundException. Here it is sent as a set operation,
        // [{"set": {"accountId": id}}].
        if (stepFields.getAssignee().getAccountId() != null || stepFields.getAssignee().getEmail() != null) {
            final String assignee;

            if (stepFields.getAssignee().getAccountId() != null) {
                assignee = stepsCache.safeGet(eventId, stepFields.getAssignee().getAccountId(), String.class);
            } else {
                final var email = stepsCache.nonNullSafeGet(eventId, stepFields.getAssignee().getEmail(), String.class);

                final List<Map<String, Object>> userInfo = (List) jira.getUserInfo(credentials, email).getBody();

                if (userInfo != null && !userInfo.isEmpty()) {
                    assignee = userInfo.get(0).get("accountId").toString();
                } else {

                    if (stepFields.getAssignee().isCreateUserIfNotExists()) {
                        final var users = objectMapper.writeValueAsString(prepareAddUserBody(email));
                        assignee = ((Map<?, ?>) jira.addUser(credentials, users).getBody()).get("accountId").toString();
                    } else {
                        throw new UserNotFoundException(email);
                    }
                }
            }

            if (assignee != null) {
                update.put("assignee", List.of(Map.of("set", Map.of("accountId", assignee))));
            }
        }

        // Each resolved component becomes its own set operation, so ["A","B"] gives
        // [{"set":"A"},{"set":"B"}]. The entry is omitted when nothing resolves.
        if (stepFields.getComponents() != null) {
            final var updateComponents = stepFields.getComponents() instanceof final List<?> list
                    ? (List<String>) list
                    : (List<String>) stepsCache.safeGet(
                    eventId, stepFields.getComponents().toString(), List.class);

            final var components = new ArrayList<Map<String, String>>();

            if (updateComponents != null) {
                updateComponents.forEach(c -> components.add(Map.of("set", c)));
            }

            if (!components.isEmpty()) {
                update.put("components", components);
            }
        }

        // Additions are listed before removals in one labels operation list. For example, add
        // ["x"] and remove ["y"] give [{"add":"x"},{"remove":"y"}].
        if (stepFields.getAddLabels() != null || stepFields.getRemoveLabels() != null) {
            final var labels = new ArrayList<Map<String, String>>();

            if (stepFields.getAddLabels() != null) {
                final var addLabels = stepFields.getAddLabels() instanceof final List<?> list
                        ? (List<String>) list
                        : (List<String>) stepsCache.safeGet(
                        eventId, stepFields.getAddLabels().toString(), List.class);

                if (addLabels != null) {
                    addLabels.forEach(l -> labels.add(Map.of("add", l)));
                }
            }

            if (stepFields.getRemoveLabels() != null) {
                final var removeLabels = stepFields.getRemoveLabels() instanceof final List<?> list
                        ? (List<String>) list
                        : (List<String>) stepsCache.safeGet(
                        eventId, stepFields.getRemoveLabels().toString(), List.class);

                if (removeLabels != null) {
                    removeLabels.forEach(l -> labels.add(Map.of("remove", l)));
                }
            }

            // The labels entry is written whenever either list field is configured, even if both
            // resolve to null and the list stays empty.
            update.put("labels", labels);
        }

        if (stepFields.getParent() != null) {
            final var parent = stepsCache.safeGet(eventId, stepFields.getParent(), String.class);

            if (parent != null) {
                // A resolved parent key "OPS-1" becomes "parent": [{"set": {"key": "OPS-1"}}].
                update.put("parent", List.of(Map.of("set", Map.of("key", parent))));
            }
        }

        // Custom fields are merged last and sent exactly as configured, without resolution, so
        // they override any built operation that has the same key.
        if (stepFields.getCustomFields() != null) {
            update.putAll(stepFields.getCustomFields());
        }

        body.put("update", update);

        return body;
    }

    /**
     * Sends a transition request for the required issue key, using the body built from the
     * transition id.
     */
    @SneakyThrows
    private Object transitionIssue(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final TransitionIssueJiraStepFields stepFields
    ) {
        final var body = prepareTransitionBody(stepArguments.getEventEntity().getId(), stepFields);
        final var bodyAsString = objectMapper.writeValueAsString(body);
        stepArguments.setDebugLog(bodyAsString);
        return jira.transitionIssue(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getIssueKey(), String.class),
                bodyAsString
        ).getBody();
    }

    @NonNull
    private Map<String, Object> prepareTransitionBody(
            final long eventId,
            @NonNull final TransitionIssueJiraStepFields stepFields
    ) {
        final var body = new HashMap<String, Object>();
        final var transition = new HashMap<String, Object>();
        // The transition id is required; for example, "31" gives {"transition": {"id": "31"}}.
        transition.put("id", stepsCache.nonNullSafeGet(eventId, stepFields.getTransitionId(), String.class));
        body.put("transition", transition);

        return body;
    }

    /**
     * Posts a comment to the required issue key, logging the serialized body first like the other
     * body-sending handlers.
     */
    @SneakyThrows
    private Object addComment(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final AddCommentJiraStepFields stepFields
    ) {
        final var body = prepareCommentBody(stepArguments.getEventEntity().getId(), stepFields);
        final var bodyAsString = objectMapper.writeValueAsString(body);
        stepArguments.setDebugLog(bodyAsString);
        return jira.addComment(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getIssueKey(), String.class),
                bodyAsString
        ).getBody();
    }

    /**
     * Wraps the required comment text in a one-paragraph Atlassian Document Format document and
     * nests it as {"body": doc}.
     */
    @NotNull
    private Map<String, Object> prepareCommentBody(
            final long eventId,
            @NonNull final AddCommentJiraStepFields stepFields
    ) {
        final var body = new HashMap<String, Object>();
        body.put("version", 1);
        body.put("type", "doc");
        body.put("content", List.of(
                Map.of(
                        "type", "paragraph",
                        "content", List.of(Map.of(
                                "type", "text",
                                "text", stepsCache.nonNullSafeGet(eventId, stepFields.getComment(), String.class)
                        ))
                )
        ));

        return Map.of("body", body);
    }

    /**
     * Sends no JSON body and writes no debug log; the resolved values go straight to the client.
     * Only the JQL is required, while maxResults, nextPageToken, fields and expand may each be
     * null.
     */
    private Object searchIssues(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final SearchIssuesJiraStepFields stepFields
    ) {
        // maxResults is resolved as any object and converted by Jackson to Long, so a cached 50 or
        // "50" both become 50L. A null stays null.
        final var maxResults = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(), stepFields.getMaxResults(), Object.class);

        return jira.searchIssue(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getJql(), String.class),
                maxResults != null ? objectMapper.convertValue(maxResults, Long.class) : null,
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getNextPageToken(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getFields(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getExpand(), String.class)
        ).getBody();
    }

    /**
     * Fetches one issue by its required key, passing the optional fields and expand strings
     * through unchanged.
     */
    private Object getIssue(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final GetIssueJiraStepFields stepFields
    ) {
        return jira.getIssue(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getIssueKey(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getFields(), String.class),
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getExpand(), String.class)
        ).getBody();
    }

    private Object attachFile(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final AttachFileJiraStepFields stepFields
    ) {
        // The file is taken from the cache by the configured reference for this event; the
        // filename may resolve to null.
        final var cacheFile = stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), stepFields.getFile());

        return jira.attachFile(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getIssueKey(), String.class),
                cacheFile,
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepFields.getFilename(), String.class)
        ).getBody();
    }

    /**
     * Looks up users by the required email and returns the raw response. Creation and update use
     * the same lookup to turn an email into an account id.
     */
    private Object getUserInfo(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final UserJiraStepFields stepFields
    ) {
        return jira.getUserInfo(
                credentials,
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getEmail(), String.class)
        ).getBody();
    }

    /**
     * Creates a user for the required email using the shared add-user payload and returns the
     * response body.
     */
    @SneakyThrows
    private Object addUser(
            @NonNull final StepArguments<JiraStepProperties> stepArguments,
            @NonNull final JiraCredentialValues credentials,
            @NonNull final UserJiraStepFields stepFields
    ) {
        final var body = objectMapper.writeValueAsString(prepareAddUserBody(
                stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), stepFields.getEmail(), String.class)));

        return jira.addUser(credentials, body).getBody();
    }

    /**
     * The add-user payload holds only the email under emailAddress and an empty products list;
     * creation, update and this action all share it.
     */
    @NotNull
    private Map<String, Object> prepareAddUserBody(@NonNull final String email) {
        return Map.of("emailAddress", email, "products", List.of());
    }

}

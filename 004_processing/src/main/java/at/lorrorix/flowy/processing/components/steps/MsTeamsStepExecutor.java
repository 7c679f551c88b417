/*
 * Runs one Microsoft Teams step of a process, choosing by the step's action between posting a
 * channel message, fetching chat messages and obtaining a Graph API token. The auth path stores
 * the token in a StorageEntity keyed by credential name and process id, with an expiry time. Send
 * and fetch read that token back through getToken, so an AUTH step for the same credential and
 * process must have run, and its token must not have expired, before either of them. Per-event
 * data goes through StepsCache keyed by the event id: send reads its inputs from it, and fetch
 * writes the response into it.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.entities.StorageEntity;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.StorageValueWrapper;
import at.lorrorix.flowy.core.models.credentials.values.MsGraphApiCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.MsTeamsStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamAuthFields;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamsFetchFields;
import at.lorrorix.flowy.core.models.steps.properties.msteams.MsTeamsSendFields;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.services.MsGraphApiAuthService;
import at.lorrorix.flowy.core.teams.MsTeamsSender;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.exceptions.TokenExpiredException;
import at.lorrorix.flowy.processing.exceptions.UserNotAuthException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Spring component whose getType reports MS_TEAMS; Lombok generates the constructor that injects
 * every final field below.
 */
@Component
@RequiredArgsConstructor
public final class MsTeamsStepExecutor implements StepExecutor<MsTeamsStepProperties> {

  private final StepsCache stepsCache;
  private final CredentialsManager credentialsManager;
  private final MsGraphApiAuthService msGraphApiAuthService;
  private final MsTeamsSender msTeamsSender;
  private final TextTemplateProcessor textTemplateProcessor;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final ObjectMapper objectMapper;
  private final StorageRepository storageRepository;
  private final ScriptEngineFactory scriptEngineFactory;

  /**
   * Executes the MS Teams step.
   */
  @Override
  public void execute(final StepArguments<MsTeamsStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();

    // An action other than SEND, FETCH or AUTH reaches the empty default, and the step then does
    // nothing.
    switch (properties.getAction()) {
      case SEND -> send(stepArguments);
      case FETCH -> fetch(stepArguments);
      case AUTH -> auth(stepArguments);
      default -> {
      }
    }
  }

  @Override
  public StepType getType() {
    return StepType.MS_TEAMS;
  }

  /**
   * Builds the message from either a text template or a script and posts it to the configured team
   * and channel. A non-empty template wins when both are set. When both are null or empty, nothing
   * is sent and no error is raised.
   */
  private void send(@NonNull final StepArguments<MsTeamsStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    // The cast assumes a SEND step carries MsTeamsSendFields; any other field type throws
    // ClassCastException here.
    final var fields = (MsTeamsSendFields) properties.getFields();

    if (fields.getTextTemplate() != null && !fields.getTextTemplate().isEmpty()) {
      // Each template variable name is stored with the value that the steps cache returns for its
      // configured path for this event.
      final Map<String, Object> variables = new HashMap<>();
      fields.getVariables()
            .forEach((key, path) ->
                variables.put(key, stepsCache.safeGet(stepArguments.getEventEntity().getId(),
                    path,
                    Object.class)));

      // The template text itself also goes through the cache lookup before it is rendered with the
      // variables and the step's locale.
      final var messageToSend = textTemplateProcessor.process(
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getTextTemplate(), String.class),
          variables, fields.getLocale());

      // The token is read only after the message has been built, so a missing or expired token
      // fails the step at this point. Team and channel ids go through the same cache lookup as the
      // template.
      msTeamsSender.sendMessage(
          getToken(
              properties.getCredentialName(),
              stepArguments.getEventEntity().getProcess().getId()),
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getTeamId(), String.class),
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getChannelId(), String.class),
          messageToSend);
    } else if (fields.getMessage() != null && !fields.getMessage().isEmpty()) {
      // A script engine set on the step overrides the run's default engine.
      final var scriptEngine = getScriptEngine(stepArguments, fields);
      final var messageToSend = executeScript(stepArguments, fields.getMessage(), scriptEngine);

      msTeamsSender.sendMessage(
          getToken(
              properties.getCredentialName(),
              stepArguments.getEventEntity().getProcess().getId()),
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getTeamId(), String.class),
          stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getChannelId(), String.class),
          messageToSend);
    }
  }

  /**
   * Fetches chat messages with the stored token and keeps the response map in the cache for later
   * steps. The fields must be MsTeamsFetchFields, or the cast throws.
   */
  private void fetch(@NonNull final StepArguments<MsTeamsStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    final var fields = (MsTeamsFetchFields) properties.getFields();

    // The page size is passed as configured, while the chat id, the since timestamp and the
    // next-page link go through the cache lookup first.
    final Map<String, Object> responseBody = msTeamsSender.fetchMessages(
        getToken(
            properties.getCredentialName(),
            stepArguments.getEventEntity().getProcess().getId()),
        stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getChatId(), String.class),
        stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getSinceTimestamp(), String.class),
        fields.getPageSize(),
        stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getNextPageLink(), String.class));

    stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), responseBody);
  }

  /**
   * Authenticates with the credential's Graph API values and saves the resulting token for this
   * credential and process.
   */
  private void auth(@NonNull final StepArguments<MsTeamsStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    final var msGraphCredentials = credentialsManager.getValues(
        properties.getCredentialName(),
        MsGraphApiCredentialValues.class);
    // The fields are converted by the ObjectMapper rather than cast, so any field object whose
    // properties map onto MsTeamAuthFields is accepted.
    final var authFields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(),
        MsTeamAuthFields.class);
    // If an entry with the same key and process already exists, it is reused and updated;
    // otherwise a fresh entity is filled in.
    final var storage = storageRepository.findByKeyAndProcessId(
        properties.getCredentialName(),
        stepArguments.getEventEntity().getProcess().getId()).orElseGet(StorageEntity::new);

    // Key and process are set even on a reused entry because a new entity starts empty, and
    // getToken finds entries by exactly these two values.
    storage.setKey(properties.getCredentialName());
    storage.setValueWrapper(new StorageValueWrapper(msGraphApiAuthService.auth(msGraphCredentials)));
    // Expiry counts from the moment of auth. For example, an expiresIn of 3600 makes getToken
    // reject the token one hour later.
    storage.setExpireOn(OffsetDateTime.now().plusSeconds(authFields.getExpiresIn()));
    storage.setProcess(stepArguments.getEventEntity().getProcess());
    storageRepository.save(storage);
  }

  /**
   * Returns the stored token, throwing UserNotAuthException when no entry exists for the
   * credential and process, and TokenExpiredException once expireOn lies in the past.
   */
  private String getToken(@NonNull final String credentialName, final long processId) {
    final var storageEntity = storageRepository.findByKeyAndProcessId(
        credentialName,
        processId).orElseThrow(UserNotAuthException::new);

    // isBefore is strict, so a token whose expiry equals the current instant is still accepted.
    if (storageEntity.getExpireOn().isBefore(OffsetDateTime.now())) {
      throw new TokenExpiredException(credentialName);
    }

    // The stored value is turned into the token string with toString.
    return storageEntity.getValueWrapper().getValue().toString();
  }

  private ScriptEngine getScriptEngine(@NonNull final StepArguments<MsTeamsStepProperties> stepArguments,
                                       @NonNull final MsTeamsSendFields fields) {
    final var scriptEngineType = fields.getScriptEngine() == null
        ? stepArguments.getScriptEngine()
        : fields.getScriptEngine();

    return scriptEngineFactory.get(scriptEngineType);
  }

  /**
   * Runs the message script against all cache variables of the event and returns the script's
   * result as the message text.
   */
  private String executeScript(@NonNull final StepArguments<MsTeamsStepProperties> stepArguments,
                               @NonNull final String script,
                               @NonNull final ScriptEngine scriptEngine) {
    final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
    // The same cache variables are substituted into the script text and also handed to the engine
    // inside the ScriptBody.
    final var preparedScript = scriptVariablesApplier.applyVariables(script, cacheVariables);

    final var scriptBody = ScriptBody.builder()
        .resultScript(preparedScript)
        .variables(cacheVariables)
        .build();

    // The engine's result must be a String or null; any other type throws ClassCastException.
    return (String) scriptEngine.execute(scriptBody);
  }

}

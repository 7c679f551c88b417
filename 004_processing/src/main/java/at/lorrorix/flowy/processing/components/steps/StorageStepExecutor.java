/*
 * Reads or writes a store addressed by key and process id for a storage step. execute picks the
 * script engine and evaluates the key as a script over the event's cached variables. On GET it
 * copies the stored value into a cache variable. On UPSERT it evaluates the value and an optional
 * expiry and hands them to StorageService with the process id. The same cached variable map feeds
 * every script of one call.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.StorageAction;
import at.lorrorix.flowy.core.models.steps.properties.StorageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.storage.GetStorageStepFields;
import at.lorrorix.flowy.core.models.steps.properties.storage.UpsertStorageStepFields;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngine;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.StorageService;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class StorageStepExecutor implements StepExecutor<StorageStepProperties> {

  private final ScriptEngineFactory scriptEngineFactory;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final StepsCache stepsCache;
  private final StorageService storageService;

  @Override
  public void execute(final StepArguments<StorageStepProperties> stepArguments) {
    final var properties = stepArguments.getStep().getProperties();
    // A script engine set on the step overrides the one carried in the arguments.
    final var scriptEngineType = properties.getScriptEngine() == null
        ? stepArguments.getScriptEngine()
        : properties.getScriptEngine();

    final var scriptEngine = scriptEngineFactory.get(scriptEngineType);
    final var variables = stepsCache.get(stepArguments.getEventEntity().getId());

    // The key is evaluated before the action is checked, so an action other than GET or UPSERT
    // still runs the key script and then does nothing.
    final String key = prepareKey(properties.getKey(), variables, scriptEngine);

    final var processId = stepArguments.getEventEntity().getProcess().getId();

    if (StorageAction.GET.equals(properties.getAction())) {
      get(stepArguments.getEventEntity().getId(), properties, key, processId);
    } else if (StorageAction.UPSERT.equals(properties.getAction())) {
      upsert(properties, variables, scriptEngine, key, processId);
    }
  }

  private String prepareKey(final String key, final Map<String, Object> variables, final ScriptEngine scriptEngine) {
    final var preparedScript = scriptVariablesApplier.applyVariables(key, variables);
    final ScriptBody scriptBody = ScriptBody.builder().resultScript(preparedScript).variables(variables).build();

    // The script must return a String; any other result type throws ClassCastException.
    return (String) scriptEngine.execute(scriptBody);
  }

  private void get(
      final long eventId,
      final StorageStepProperties properties,
      final String key,
      final long processId
  ) {
    // The fields object must match the action: GET needs GetStorageStepFields and UPSERT needs
    // UpsertStorageStepFields, otherwise the cast throws.
    final var fields = (GetStorageStepFields) properties.getFields();

    stepsCache.set(eventId, fields.getTargetObject(), storageService.get(key, processId));
  }

  private void upsert(
      final StorageStepProperties properties,
      final Map<String, Object> variables,
      final ScriptEngine scriptEngine,
      final String key,
      final long processId
  ) {
    final var fields = (UpsertStorageStepFields) properties.getFields();

    final OffsetDateTime expiredOn = getExpiredOn(fields, variables, scriptEngine);
    final Object value = getValue(fields, variables, scriptEngine);

    storageService.upsert(key, value, expiredOn, processId);
  }

  private OffsetDateTime getExpiredOn(
      final UpsertStorageStepFields fields,
      final Map<String, Object> variables,
      final ScriptEngine scriptEngine
  ) {
    // A missing expiresIn, or a script returning null, gives a null expiry; a result of 3600 gives
    // now plus one hour. The script must return an Integer.
    if (fields.getExpiresIn() != null) {
      final ScriptBody scriptBody = ScriptBody.builder()
          .resultScript(scriptVariablesApplier.applyVariables(fields.getExpiresIn(), variables))
          .variables(variables)
          .build();

      final Integer expireIn = (Integer) scriptEngine.execute(scriptBody);

      if (expireIn == null) {
        return null;
      }

      return OffsetDateTime.now().plusSeconds(expireIn);
    }

    return null;
  }

  private Object getValue(final UpsertStorageStepFields fields, final Map<String, Object> variables, final ScriptEngine scriptEngine) {
    // The value script may return any object, and it is passed to the store unchanged.
    final var preparedScript = scriptVariablesApplier.applyVariables(fields.getValue(), variables);
    final ScriptBody scriptBody = ScriptBody.builder()
        .resultScript(preparedScript)
        .variables(variables)
        .build();

    return scriptEngine.execute(scriptBody);
  }

  @Override
  public StepType getType() {
    return StepType.STORAGE;
  }

}

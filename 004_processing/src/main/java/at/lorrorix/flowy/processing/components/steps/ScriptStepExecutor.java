/*
 * Runs a language step's scripts against the event's cached variables and stores each result back
 * in the cache under its target path. Credentials are resolved once per call. Each path/script
 * entry then rebuilds its variables from the cache, lets ScriptVariablesApplier fill in the script
 * text, and passes a ScriptBody to the engine for the caller's ScriptEngineType. Byte results are
 * kept as cache files and everything else as plain values.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.processing.components.CacheFilePreparer;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptBody;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class ScriptStepExecutor {

  private final StepsCache stepsCache;
  private final ScriptEngineFactory scriptEngineFactory;
  private final CredentialsManager credentialsManager;
  private final ScriptVariablesApplier scriptVariablesApplier;
  private final CacheFilePreparer cacheFilePreparer;

  public void execute(final StepArguments<LanguageStepProperties> stepArguments, final ScriptEngineType scriptEngineType) {
    // Looked up once before the loop, so every entry of the step shares one credential map.
    final var credentialValues = getCredentialValues(stepArguments);

    final LanguageStepProperties properties = stepArguments.getStep().getProperties();

    properties.getSet().forEach((path, script) -> {
      // Read inside the loop, after the previous entry's result has been stored. The copy gives
      // the preparer its own map rather than the one the cache returned.
      final Map<String, Object> cacheVariables = new HashMap<>(stepsCache.get(stepArguments.getEventEntity().getId()));

      final Map<String, Object> preparedVariables = cacheFilePreparer.prepareByteMap(cacheVariables);

      final Map<String, Object> variables = new HashMap<>();
      variables.putAll(preparedVariables);
      // Credentials go in last, so they win on a key clash: a cached "token" of a and a credential
      // "token" of b leave b.
      variables.putAll(credentialValues);

      final String preparedScript = scriptVariablesApplier.apply(script, preparedVariables, credentialValues);
      final ScriptBody scriptBody = ScriptBody.builder()
          .resultScript(preparedScript)
          .variables(variables)
          .libraries(properties.getLibrariesNames())
          .build();

      final Object value = scriptEngineFactory.get(scriptEngineType).execute(scriptBody);

      // Raw byte results become a file on the step log. A non-empty list whose elements are all
      // Byte, such as [1, 2, 3], is first packed into byte[]{1, 2, 3}. An empty list or a list of
      // Integer falls through and is stored as an ordinary value.
      if (value instanceof byte[] bytes) {
        stepsCache.setFile(stepArguments.getEventEntity().getId(), stepArguments.getStepLogId(), path, null, bytes);
      } else if (value instanceof List<?> list
          && !list.isEmpty()
          && list.stream().allMatch(Byte.class::isInstance)
      ) {
        stepsCache.setFile(stepArguments.getEventEntity().getId(), stepArguments.getStepLogId(), path, null, convertListToByteArray(
            (List) list));
      } else {
        stepsCache.set(stepArguments.getEventEntity().getId(), path, value);
      }
    });
  }

  private Map<String, Object> getCredentialValues(final StepArguments<LanguageStepProperties> stepArguments) {
    final var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(),
        stepArguments.getStep().getProperties().getCredentialName(),
        String.class
    );

    return credentialName != null
        ? credentialsManager.getMapValues(credentialName)
        : new HashMap<>();
  }

  /**
   * Unboxes element by element; the caller's Byte check ensures no null element reaches the
   * unboxing.
   */
  private byte[] convertListToByteArray(@NonNull final List<Byte> byteList) {
    final byte[] byteArray = new byte[byteList.size()];
    for (int i = 0; i < byteList.size(); i++) {
      byteArray[i] = byteList.get(i);
    }
    return byteArray;
  }

}

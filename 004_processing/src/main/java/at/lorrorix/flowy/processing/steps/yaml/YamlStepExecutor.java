/*
 * Converts cached data between JSON and YAML text for one event. JSON_TO_YAML accepts either a
 * JSON string or any object. It normalises the input to a JSON tree and stores YAML text under the
 * target name. Every other action treats the source as YAML text and stores compact JSON text. The
 * injected ObjectMapper handles the JSON side, and a YAML mapper created on first use handles the
 * other.
 */
package at.lorrorix.flowy.processing.steps.yaml;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.YamlAction;
import at.lorrorix.flowy.core.models.steps.properties.YamlStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class YamlStepExecutor implements StepExecutor<YamlStepProperties> {

  private final StepsCache stepsCache;

  private final ObjectMapper objectMapper;
  /**
   * Left non-final so the Lombok constructor skips it; getYamlMapper fills it.
   */
  private ObjectMapper yamlMapper;

  @Override
  public void execute(final StepArguments<YamlStepProperties> stepArguments) {
    final YamlStepProperties properties = stepArguments.getStep().getProperties();
    if (YamlAction.JSON_TO_YAML.equals(properties.getAction())) {
      jsonToYaml(stepArguments, properties);
    } else {
      yamlToJson(stepArguments, properties);
    }
  }

  @Override
  public StepType getType() {
    return StepType.YAML;
  }

  @SneakyThrows
  private void jsonToYaml(
    @NonNull final StepArguments<YamlStepProperties> stepArguments,
    @NonNull final YamlStepProperties properties
  ) {
    final Object cacheSource = stepsCache.safeGet(
      stepArguments.getEventEntity().getId(),
      properties.getSource(),
      Object.class
    );
    final String jsonCache;
    // A string source is taken as JSON text; anything else is first serialised, so maps and lists
    // also pass through the same tree.
    if (cacheSource instanceof final String stringCache) {
      jsonCache = stringCache;
    } else {
      jsonCache = objectMapper.writeValueAsString(cacheSource);
    }

    final JsonNode jsonNode = objectMapper.readTree(jsonCache);
    stepsCache.set(
      stepArguments.getEventEntity().getId(),
      properties.getTargetObject(),
      getYamlMapper().writeValueAsString(jsonNode)
    );
  }

  @SneakyThrows
  private void yamlToJson(
    @NonNull final StepArguments<YamlStepProperties> stepArguments,
    @NonNull final YamlStepProperties properties
  ) {
    // The source must already be a YAML string here.
    final String cacheSource = stepsCache.safeGet(
      stepArguments.getEventEntity().getId(),
      properties.getSource(),
      String.class
    );

    final JsonNode yamlNode = getYamlMapper().readTree(cacheSource);
    stepsCache.set(
      stepArguments.getEventEntity().getId(),
      properties.getTargetObject(),
      objectMapper.writeValueAsString(yamlNode)
    );
  }

  private ObjectMapper getYamlMapper() {
    if (yamlMapper == null) {
      final YAMLFactory yamlFactory = new YAMLFactory();
      // Without this the output would begin with a "---" line.
      yamlFactory.configure(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, false);
      yamlMapper = new ObjectMapper(yamlFactory);
    }

    return yamlMapper;
  }

}

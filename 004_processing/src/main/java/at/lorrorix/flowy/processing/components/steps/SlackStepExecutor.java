/*
 * Posts a Slack message for a slack step, using the token from the step's credential. The channel
 * and the message are each either a script, evaluated by the inherited script helpers against the
 * event's cached variables, or a fallback. The fallbacks are the credential's default channel and
 * the inherited templated message. The cache is read once and shared by both scripts.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.SlackCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.SlackStepProperties;
import at.lorrorix.flowy.core.slack.SlackSender;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public final class SlackStepExecutor extends MessageStepExecutor<SlackStepProperties> {

  private final CredentialsManager credentialsManager;
  private final SlackSender slackSender;

  public SlackStepExecutor(
      final StepsCache stepsCache,
      final ScriptEngineFactory scriptEngineFactory,
      final ScriptVariablesApplier scriptVariablesApplier,
      final TextTemplateProcessor textTemplateProcessor,
      final CredentialsManager credentialsManager,
      final SlackSender slackSender
  ) {
    // The parent needs the cache, script engines, variable applier and template processor for its
    // script and template helpers.
    super(stepsCache, scriptEngineFactory, scriptVariablesApplier, textTemplateProcessor);
    this.credentialsManager = credentialsManager;
    this.slackSender = slackSender;
  }

  @Override
  public void execute(final StepArguments<SlackStepProperties> stepArguments) {
    final SlackStepProperties properties = stepArguments.getStep().getProperties();

    final var slackCredentialValues = getCredentials(stepArguments);
    final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());
    final var scriptEngine = getScriptEngine(stepArguments);

    // A null or empty channel id falls back to the credential's channel. Any other value is run as
    // a script, so even a literal id goes through the engine.
    final String channelId = properties.getChannelId() != null && !properties.getChannelId().isEmpty()
        ? executeScript(scriptEngine, properties.getChannelId(), cacheVariables)
        : slackCredentialValues.getChannelId();

    // hasLength treats null and empty alike, matching the channel check above.
    final String message = StringUtils.hasLength(properties.getMessage())
        ? executeScript(scriptEngine, properties.getMessage(), cacheVariables)
        : prepareTemplatedMessage(stepArguments);

    slackSender.postMessage(slackCredentialValues.getToken(), channelId, message);
  }

  @Override
  public StepType getType() {
    return StepType.SLACK;
  }

  /**
   * The credential name is resolved through the event cache and passed on as is.
   */
  private SlackCredentialValues getCredentials(final StepArguments<SlackStepProperties> stepArguments) {
    final SlackStepProperties properties = stepArguments.getStep().getProperties();
    final var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(),
        properties.getCredentialName(),
        String.class
    );
    return credentialsManager.getValues(credentialName, SlackCredentialValues.class);
  }

}

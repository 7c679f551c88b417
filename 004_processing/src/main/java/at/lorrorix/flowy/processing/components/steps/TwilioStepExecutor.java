/*
 * Sends a message through the Twilio component using credentials named in the step. execute
 * resolves the credentials and gets a script engine from MessageStepExecutor. It then evaluates
 * the sender, recipient and message text as scripts against the event's cached variables. When no
 * message text is set, it falls back to the base class's template rendering.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.components.TextTemplateProcessor;
import at.lorrorix.flowy.core.components.Twilio;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.TwilioCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.TwilioStepProperties;
import at.lorrorix.flowy.processing.components.ScriptVariablesApplier;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.scriptings.ScriptEngineFactory;
import at.lorrorix.flowy.processing.models.StepArguments;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public final class TwilioStepExecutor extends MessageStepExecutor<TwilioStepProperties> {
    private final CredentialsManager credentialsManager;
    private final Twilio twilio;

    public TwilioStepExecutor(
            final StepsCache stepsCache,
            final ScriptEngineFactory scriptEngineFactory,
            final ScriptVariablesApplier scriptVariablesApplier,
            final TextTemplateProcessor textTemplateProcessor,
            final CredentialsManager credentialsManager,
            final Twilio twilio
    ) {
        // The first four collaborators belong to MessageStepExecutor, which supplies
        // getScriptEngine, executeScript and prepareTemplatedMessage.
        super(stepsCache, scriptEngineFactory, scriptVariablesApplier, textTemplateProcessor);
        this.credentialsManager = credentialsManager;
        this.twilio = twilio;
    }

    @Override
    public void execute(final StepArguments<TwilioStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var credentials = getCredentials(stepArguments);
        final var scriptEngine = getScriptEngine(stepArguments);
        // One snapshot of the event's variables feeds all three script evaluations below.
        final var cacheVariables = stepsCache.get(stepArguments.getEventEntity().getId());

        final var from = executeScript(scriptEngine, properties.getFrom(), cacheVariables);
        final var to = executeScript(scriptEngine, properties.getTo(), cacheVariables);

        final String message;

        // hasLength is false for both null and "", so either one selects the template path.
        if (StringUtils.hasLength(properties.getMessage())) {
            message = executeScript(scriptEngine, properties.getMessage(), cacheVariables);
        } else {
            message = prepareTemplatedMessage(stepArguments);
        }

        // Arguments go in the order credentials, message text, sender, recipient.
        twilio.message(credentials, message, from, to);
    }

    @Override
    public StepType getType() {
        return StepType.TWILIO;
    }

    private TwilioCredentialValues getCredentials(final StepArguments<TwilioStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // The configured credential name is passed through safeGet on the cache for this event,
        // and the String it yields selects the stored credential whose values are read as
        // TwilioCredentialValues.
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);

        return credentialsManager.getValues(credentialName, TwilioCredentialValues.class);
    }
}

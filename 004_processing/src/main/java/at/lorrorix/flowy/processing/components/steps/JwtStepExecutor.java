/*
 * Generates a JWT for a step. The credential name is resolved through the steps cache and turned
 * into a JwtHelper. Optional payload entries are resolved for the current event and handed to the
 * helper as additional payload. The generated token is stored under the step's target object for
 * the same event, so later steps can read it.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.helpers.JwtHelper;
import at.lorrorix.flowy.core.models.steps.properties.JwtStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JwtStepExecutor implements StepExecutor<JwtStepProperties> {

    private final CredentialsManager credentialsManager;
    private final StepsCache stepsCache;


    @Override
    public void execute(final StepArguments<JwtStepProperties> stepArguments) {
        final var jwtHelper = getCredentials(stepArguments);

        // Each payload value goes through the cache as Object, so it may be a literal or a result
        // of an earlier step; keys are kept as configured.
        if (stepArguments.getStep().getProperties().getPayload() != null) {
            final var payloadFromStep = new HashMap<String, Object>();

            stepArguments.getStep().getProperties().getPayload().forEach((key, value) -> {
                final var payloadValue = stepsCache.safeGet(stepArguments.getEventEntity().getId(), value, Object.class);
                payloadFromStep.put(key, payloadValue);
            });

            // The extra payload is set before generate is called, so it takes part in this token.
            jwtHelper.setAdditionalPayload(payloadFromStep);
        }

        final var jwt = jwtHelper.generate();

        stepsCache.set(
                stepArguments.getEventEntity().getId(), stepArguments.getStep().getProperties().getTargetObject(), jwt);
    }

    private JwtHelper getCredentials(final StepArguments<JwtStepProperties> stepArguments) {
        // As with other credential steps, the credential name itself is resolved per event and may
        // come from an earlier step.
        final var credentialName = stepsCache.safeGet(
                stepArguments.getEventEntity().getId(), stepArguments.getStep().getProperties().getCredentialName(), String.class);

        return credentialsManager.getJwtHelper(credentialName);
    }

    @Override
    public StepType getType() {
        return StepType.JWT;
    }

}

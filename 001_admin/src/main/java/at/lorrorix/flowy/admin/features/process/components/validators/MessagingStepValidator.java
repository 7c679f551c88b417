/*
 * Validates a messaging step by first choosing the credential type that fits its messaging
 * service, then checking the named credential against that type through the credential helper.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MessagingStepValidator implements StepValidator<MessagingStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.MESSAGING;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final MessagingStepProperties properties) {
        // The switch expression has no default, so adding a service constant without a case here
        // stops compilation. A null service throws NullPointerException.
        final var credentialType = switch (properties.getService()) {
            case KAFKA -> ProcessCredentialType.KAFKA;
            case JMS -> ProcessCredentialType.JMS;
            case RABBITMQ -> ProcessCredentialType.RABBITMQ;
            // AWS_SQS maps to the general AWS credential type, the same one CloudFront steps use,
            // so an SQS step's credential is checked against AWS.
            case AWS_SQS -> ProcessCredentialType.AWS;
            case MQTT -> ProcessCredentialType.MQTT;
        };
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), credentialType);
    }

}

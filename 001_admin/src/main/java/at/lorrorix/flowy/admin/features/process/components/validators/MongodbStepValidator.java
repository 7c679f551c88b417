/*
 * Validates a MongoDB step by checking its named credential against the MONGODB credential type
 * and returns the credential helper's error list unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.MongodbStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class MongodbStepValidator implements StepValidator<MongodbStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.MONGODB;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final MongodbStepProperties properties) {
        // StepType.MONGODB is given directly and equals getType(). Only the credential name is
        // read from the properties, so no other MongoDB settings are checked here.
        return credentialValidationHelper.validate(properties.getCredentialName(), StepType.MONGODB, ProcessCredentialType.MONGODB);
    }

}

/*
 * Validates a JWT step by checking its named credential against the JWT credential type and
 * returns whatever ValidationError list the credential helper produces.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.JwtStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class JwtStepValidator implements StepValidator<JwtStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.JWT;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final JwtStepProperties properties) {
        // StepType.JWT is passed directly and equals getType(), so both must change together if
        // the step type changes.
        return credentialValidationHelper.validate(properties.getCredentialName(), StepType.JWT, ProcessCredentialType.JWT);
    }

}

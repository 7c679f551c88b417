/*
 * Validates a JDBC step by checking its named credential against the JDBC credential type and
 * returns the credential helper's list of problems as is.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.JdbcStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class JdbcStepValidator implements StepValidator<JdbcStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.JDBC;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final JdbcStepProperties properties) {
        // StepType.JDBC is passed directly rather than through getType(). Both give the same
        // value, so keep them in step if either one is changed.
        return credentialValidationHelper.validate(properties.getCredentialName(), StepType.JDBC, ProcessCredentialType.JDBC);
    }

}

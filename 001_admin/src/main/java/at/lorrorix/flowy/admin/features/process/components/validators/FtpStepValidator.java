/*
 * Validates an FTP step by checking its named credential and accepting either the FTP or the SFTP
 * credential type. It returns the problems found as ValidationError entries.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.FtpStepProperties;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FtpStepValidator implements StepValidator<FtpStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.FTP;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final FtpStepProperties properties) {
        // Unlike most validators here, which pass one type, this uses the helper's overload that
        // takes a set of allowed types. Set.of builds an unmodifiable set of the two constants.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(),
            Set.of(ProcessCredentialType.FTP, ProcessCredentialType.SFTP));
    }

}

/*
 * Validates a CloudFront step by checking its named credential against the AWS credential type and
 * returns the problems found as ValidationError entries. getType ties this Spring component to
 * StepType.CLOUD_FRONT.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.CloudFrontStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CloudFrontStepValidator implements StepValidator<CloudFrontStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.CLOUD_FRONT;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final CloudFrontStepProperties properties) {
        // AWS is also the credential type the messaging validator picks for AWS_SQS, so both kinds
        // of step are checked against the same type. The helper's list is returned as is.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.AWS);
    }

}

/*
 * Validates a GraphQL step by checking its named credential through the credential helper and
 * returns the helper's error list for StepType.GRAPHQL.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.GraphqlStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GraphqlStepValidator implements StepValidator<GraphqlStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.GRAPHQL;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final GraphqlStepProperties properties) {
        // A GraphQL step is checked against the REST credential type, the same type the
        // REST-related credential is given here.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.REST);
    }

}

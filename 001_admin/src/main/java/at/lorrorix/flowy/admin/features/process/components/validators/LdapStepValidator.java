/*
 * Validates an LDAP step by checking its named credential against the LDAP credential type through
 * the credential helper and returns the helper's list of problems unchanged.
 */
package at.lorrorix.flowy.admin.features.process.components.validators;

import at.lorrorix.flowy.admin.features.process.components.StepValidator;
import at.lorrorix.flowy.admin.features.process.components.helpers.CredentialValidationHelper;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.ldap.LdapStepProperties;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LdapStepValidator implements StepValidator<LdapStepProperties> {

    private final CredentialValidationHelper credentialValidationHelper;

    @Override
    @NonNull
    public StepType getType() {
        return StepType.LDAP;
    }

    @Override
    @NonNull
    public List<ValidationError> validate(@NonNull final LdapStepProperties properties) {
        // Unlike the JDBC, JS, JWT and MongoDB validators, this passes getType() rather than a
        // literal step type, so the two cannot drift apart.
        return credentialValidationHelper.validate(properties.getCredentialName(), getType(), ProcessCredentialType.LDAP);
    }

}

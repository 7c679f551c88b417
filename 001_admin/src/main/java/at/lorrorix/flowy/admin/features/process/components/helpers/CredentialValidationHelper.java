/*
 * Checks a process credential that a step names: it must exist, be of an allowed type and be
 * usable by the current user. Each problem is returned as a validation error on the steps field
 * rather than thrown.
 */
package at.lorrorix.flowy.admin.features.process.components.helpers;

import at.lorrorix.flowy.admin.features.process_credential.ProcessCredentialAdminRepository;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CredentialValidationHelper {
    private final ProcessCredentialAdminRepository processCredentialRepository;
    private final PermissionValidationHelper permissionValidationHelper;

    /**
     * Single-type form that wraps the one type in a one-element set and delegates.
     */
    @NonNull
    public List<ValidationError> validate(
            @Nullable final String credentialName,
            @NonNull final StepType stepType,
            @NonNull final ProcessCredentialType credentialType
    ) {
        return validate(credentialName, stepType, Set.of(credentialType));
    }

    @NonNull
    public List<ValidationError> validate(
            @Nullable final String credentialName,
            @NonNull final StepType stepType,
            @NonNull final Set<ProcessCredentialType> credentialTypes
    ) {
        final var errors = new ArrayList<ValidationError>();
        // A null name yields no errors and skips the lookup.
        if (credentialName == null) {
            return errors;
        }

        var credentialOptional = processCredentialRepository.findIdAndTypeByName(credentialName);
        // For an unknown name, validation stops here with just this one error, because the type
        // and permission checks both need the stored id and type.
        if (credentialOptional.isEmpty()) {
            final var message = "%s credential '%s' not found".formatted(stepType, credentialName);
            errors.add(new ValidationError("steps", message));
            return errors;
        }

        var credential = credentialOptional.get();
        // A type mismatch does not return early. A credential of the wrong type on which the user
        // also lacks USE permission therefore yields two errors.
        if (!credentialTypes.contains(credential.type())) {
            final var message = "Credential '%s' must be %s, but %s given"
                    .formatted(credentialName, credentialTypes, credential.type());
            errors.add(new ValidationError("steps", message));
        }

        // Permission is checked against the credential's id under the PROCESS_CREDENTIAL resource
        // type.
        final var permissionErrors = permissionValidationHelper.validate(
                credentialName,
                credential.id(),
                ResourceType.PROCESS_CREDENTIAL
        );
        errors.addAll(permissionErrors);
        return errors;
    }
}

/*
 * Validates the set of library names a step references. Each name is checked separately for
 * existence, matching library type and USE permission, and all resulting errors are concatenated
 * into one list.
 */
package at.lorrorix.flowy.admin.features.process.components.helpers;

import at.lorrorix.flowy.admin.features.library.LibraryAdminRepository;
import at.lorrorix.flowy.admin.models.ValidationError;
import at.lorrorix.flowy.core.enums.LibraryType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.enums.StepType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LibrariesValidationHelper {
    private final LibraryAdminRepository libraryAdminRepository;
    private final PermissionValidationHelper permissionValidationHelper;

    @NonNull
    public List<ValidationError> validate(
            @Nullable final Set<String> librariesNames,
            @NonNull final StepType stepType,
            @NonNull final LibraryType libraryType
    ) {
        // A null set produces no errors, and an empty set gives the same result through the
        // stream.
        if (librariesNames == null) {
            return new ArrayList<>();
        }

        // Each name is checked independently, so one unknown library does not hide errors for the
        // others; error order follows the set's iteration order.
        return librariesNames
                .stream()
                .map(libraryName -> validate(libraryName, stepType, libraryType))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * A name that is not found returns one error at once. A type mismatch is recorded, and the
     * permission check still runs.
     */
    @NonNull
    private List<ValidationError> validate(
            @NonNull final String libraryName,
            @NonNull final StepType stepType,
            @NonNull final LibraryType libraryType
    ) {
        final var errors = new ArrayList<ValidationError>();
        final var libraryOptional = libraryAdminRepository.findIdByName(libraryName);
        if (libraryOptional.isEmpty()) {
            final var message = "%s library '%s' not found".formatted(stepType, libraryName);
            errors.add(new ValidationError("steps", message));
            return errors;
        }

        final var library = libraryOptional.get();
        // The expected type is the receiver of equals, so a stored library whose type is null
        // counts as a mismatch rather than throwing.
        if (!libraryType.equals(library.type())) {
            final var message = "Library '%s' must be %s, but %s given".formatted(libraryName, libraryType, library.type());
            errors.add(new ValidationError("steps", message));
        }

        // Permission is checked against the library's id under the LIBRARY resource type.
        final var permissionErrors = permissionValidationHelper.validate(
                libraryName,
                library.id(),
                ResourceType.LIBRARY
        );
        errors.addAll(permissionErrors);
        return errors;
    }
}

/*
 * Builds 404 errors whose message names the missing resource by id, by name or as a list.
 */
package at.lorrorix.flowy.core.exceptions;

import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.models.ResourceName;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;

public final class HttpNotFoundException extends HttpException {

    public HttpNotFoundException() {
        super(HttpStatus.NOT_FOUND);
    }

    public HttpNotFoundException(final String message) {
        super(HttpStatus.NOT_FOUND, message);
    }

    /**
     * For example, resourceId 7 gives "Resource <type> #7 was not found", where the type text
     * comes from ResourceType's toString; a null id prints as "null".
     */
    public HttpNotFoundException(final ResourceType resourceType, final Long resourceId) {
        super(HttpStatus.NOT_FOUND, "Resource %s #%s was not found".formatted(resourceType, resourceId));
    }

    /**
     * Follows the same pattern but quotes the name, as in "with name 'x' was not found".
     */
    public HttpNotFoundException(final ResourceType resourceType, final String resourceName) {
        super(HttpStatus.NOT_FOUND, "Resource %s with name '%s' was not found".formatted(resourceType, resourceName));
    }

    /**
     * The list is printed through its toString, so two names appear in brackets, separated by a
     * comma.
     */
    public HttpNotFoundException(@NonNull final List<ResourceName> resourceNames) {
        super(HttpStatus.NOT_FOUND, "Resources %s were not found".formatted(resourceNames));
    }

}

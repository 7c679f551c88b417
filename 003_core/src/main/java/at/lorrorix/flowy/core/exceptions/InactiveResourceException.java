/*
 * A 400 error, inherited from HttpBadRequestException, that reports a disabled resource as
 * "Resource <type> #<id> was disabled".
 */
package at.lorrorix.flowy.core.exceptions;

import at.lorrorix.flowy.core.enums.ResourceType;

public final class InactiveResourceException extends HttpBadRequestException {

    public InactiveResourceException(final ResourceType resourceType, final Long resourceId) {
        super("Resource %s #%s was disabled".formatted(resourceType, resourceId));
    }

}

/*
 * Checks whether an UPDATE resource may be generated for an entity whose credential is JDBC. The
 * credential is looked up through EntityFinder on each call.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JdbcResourceValidator {
    private final EntityFinder entityFinder;

    public boolean canCreateResource(final FlowyEntity entity, final EntityActionType actionType, final boolean isSystem) {
        // The credential lookup runs first, on every call, before the action and field count are
        // checked. The check is rejected only when all three conditions hold: a JDBC credential,
        // an UPDATE action, and exactly one field.
        if (ProcessCredentialType.JDBC.equals(entityFinder.getCredential(entity).getType())
                && EntityActionType.UPDATE.equals(actionType)
                && entity.getFields().size() == 1) {
            // For system generation the resource is skipped by returning false; for a user request
            // the same case becomes an HTTP 400.
            if (isSystem) {
                return false;
            }

            throw new HttpBadRequestException("The entity hasn't fields for creating update resources");
        }

        return true;
    }

}

/*
 * Contract for backend-specific identifier handling: which rule fields identify a record, and what
 * URL path an action on an entity uses.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;

public interface IdentifierFieldPreparer {

    List<RuleField> prepareIdentifierFields(List<FlowyEntityField> fields);

    String prepareUrl(final FlowyEntity entity, final EntityActionType actionType);

    /**
     * Names the credential type an implementation serves.
     */
    ProcessCredentialType getType();

}

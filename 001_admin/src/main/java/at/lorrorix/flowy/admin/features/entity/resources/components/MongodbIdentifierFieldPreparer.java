/*
 * MongoDB version of identifier preparation: whatever the entity's fields, the identifier is the
 * document key "_id", typed as a string.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public final class MongodbIdentifierFieldPreparer implements IdentifierFieldPreparer {

    @Override
    public List<RuleField> prepareIdentifierFields(final List<FlowyEntityField> fields) {
        // The fields argument is ignored, and the result is always a single required STRING rule
        // field named "_id".
        final var ruleField = new RuleField();
        ruleField.setName("_id");
        ruleField.setIsRequired(true);
        ruleField.setDataType(DataType.STRING);
        return List.of(ruleField);
    }

    @Override
    public String prepareUrl(final FlowyEntity entity, final EntityActionType actionType) {
        final var baseUrl = "/" + entity.getName().toLowerCase();

        if (Set.of(EntityActionType.FIND_BY_ID, EntityActionType.UPDATE, EntityActionType.DELETE).contains(actionType)) {
            // The format call gives "/{_id}", so entity "Order" with UPDATE yields "/order/{_id}".
            return baseUrl + "/{%s}".formatted("_id");
        }

        return baseUrl;
    }

    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.MONGODB;
    }

}

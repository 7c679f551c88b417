/*
 * JDBC version of identifier preparation: the entity's primary-key column becomes the identifier
 * rule field and the path variable. Field types go through DataTypeConverter, the only injected
 * dependency.
 */
package at.lorrorix.flowy.admin.features.entity.resources.components;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.models.RuleField;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class JdbcIdentifierFieldPreparer implements IdentifierFieldPreparer {

    private final DataTypeConverter dataTypeConverter;

    @Override
    public List<RuleField> prepareIdentifierFields(final List<FlowyEntityField> fields) {
        // Takes only the first primary-key field. Optional.stream turns the result into a list of
        // one, or an empty list when no field is a primary key, so this method does not throw
        // where prepareUrl would.
        return fields.stream()
                .filter(FlowyEntityField::isPrimaryKey)
                .findFirst()
                .map(f -> {
                    final var ruleField = new RuleField();
                    ruleField.setName(f.getName());
                    ruleField.setIsRequired(f.isRequired());
                    // The converter throws if the field's data type is null.
                    ruleField.setDataType(dataTypeConverter.entityDataTypeToDataType(f.getDataType()));
                    return ruleField;
                })
                .stream().toList();
    }

    @Override
    public String prepareUrl(final FlowyEntity entity, final EntityActionType actionType) {
        final var baseUrl = "/" + entity.getName().toLowerCase();

        // Only single-record actions get an identifier segment; any other action gets the bare
        // collection path.
        if (Set.of(EntityActionType.FIND_BY_ID, EntityActionType.UPDATE, EntityActionType.DELETE).contains(actionType)) {
            // orElseThrow throws NoSuchElementException when the entity has no primary key, so
            // single-record URLs need one.
            final var primaryKey = entity.getFields().stream()
                    .filter(FlowyEntityField::isPrimaryKey)
                    .map(FlowyEntityField::getName)
                    .findAny()
                    .orElseThrow();

            // For entity "Order" with primary key "id", this gives "/order/{id}".
            return baseUrl + "/{" + primaryKey + "}";
        }

        return baseUrl;
    }

    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.JDBC;
    }

}

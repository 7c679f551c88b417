/*
 * Reconciles an entity's field list with the fields found in its database table or collection.
 * Each field is sorted into one of four buckets: entity-only, persistence-only, common, or
 * differing. Fields match by name without regard to case. A database field also matches the entity
 * field's old name, so a renamed field pairs with its existing column. For example, entity field
 * "email" with old name "mail" pairs with database field "MAIL". Matched pairs go through
 * compareField, which copies some properties onto the database side before testing equality.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import at.lorrorix.flowy.admin.features.entity.models.PersistenceDifferences;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFields;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFlowyEntityFieldWithName;
import at.lorrorix.flowy.core.entity.enums.SearchType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public final class FieldsComparator {

  PersistenceFields compareFields(
      final List<PersistenceFlowyEntityFieldWithName> entityFields,
      final List<PersistenceFlowyEntityFieldWithName> databaseFields
  ) {
    final PersistenceFields persistenceFields = new PersistenceFields();

    // Only the first matching database field is compared. An entity field with no match goes to
    // the entity bucket and is later created.
    entityFields.forEach(ef -> {
      var collectionField = databaseFields.stream()
          .filter(f -> f.getName().equalsIgnoreCase(ef.getName()) || f.getName().equalsIgnoreCase(ef.getOldName()))
          .findFirst();
      if (collectionField.isEmpty()) {
        persistenceFields.getEntity().add(ef);
      } else {
        compareField(ef, collectionField.get(), persistenceFields);
      }
    });

    // Uses the same name-or-old-name rule in reverse, so a column that was renamed away is not
    // reported as persistence-only.
    databaseFields.forEach(cf -> {
      if (entityFields.stream().noneMatch(ef -> ef.getName().equalsIgnoreCase(cf.getName()) || cf.getName().equalsIgnoreCase(ef.getOldName()))) {
        persistenceFields.getPersistence().add(cf);
      }
    });

    return persistenceFields;
  }

  /**
   * Changes the database-side field before comparing. Search type, relation and sortable then stop
   * counting as differences. Search type is copied only when both sides are searchable (not NO),
   * relation only when both point to the same entity name, and sortable always.
   */
  private void compareField(
      final PersistenceFlowyEntityFieldWithName entityField,
      final PersistenceFlowyEntityFieldWithName sameTableField,
      final PersistenceFields persistenceFields
  ) {
    if ((entityField.getSearchType() != SearchType.NO) && (sameTableField.getSearchType() != SearchType.NO)
        && (sameTableField.getSearchType() != entityField.getSearchType())) {
      sameTableField.setSearchType(entityField.getSearchType());
    }

    if ((entityField.getRelation() != null) && (sameTableField.getRelation() != null)) {
      if (sameTableField.getRelation().getEntityName().equals(entityField.getRelation().getEntityName())) {
        sameTableField.setRelation(entityField.getRelation());
      }
    }

    if (sameTableField.isSortable() != entityField.isSortable()) {
      sameTableField.setSortable(entityField.isSortable());
    }

    // Whatever still differs after the copies, such as a data type, ends up in the differences
    // list as an (entity, database) pair.
    if (entityField.equals(sameTableField)) {
      persistenceFields.getCommon().add(entityField);
    } else {
      persistenceFields.getDifferences().add(new PersistenceDifferences(entityField, sameTableField));
    }
  }
}

/*
 * Maps entity definitions onto tables of a JDBC database through jOOQ: it creates and alters those
 * tables, and it reads existing tables back into entity descriptions. Each public database
 * operation opens a fresh connection from a credential and reads the live schema through
 * DSLContext.meta(). It then builds jOOQ queries and either only renders their SQL or renders and
 * executes them. Creation produces one CREATE TABLE plus search and foreign-key indexes. Updates
 * compare entity fields with table columns through FieldsComparator and run the resulting drop,
 * column, index, reference and comment statements in that order as one batch. The table comment
 * Version: n carries the entity version between runs.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import static org.jooq.impl.DSL.constraint;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.foreignKey;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.unquotedName;
import static org.jooq.impl.DSL.using;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.models.EntityPersistenceResult;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceDifferences;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceEntity;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFields;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFlowyEntityField;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFlowyEntityFieldWithName;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceInfo;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceRelation;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceTableRelation;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceVersion;
import at.lorrorix.flowy.admin.features.entity.repositories.EntityRepository;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFieldRequest;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFromPersistenceRequest;
import at.lorrorix.flowy.admin.features.entity.requests.EntityRequest;
import at.lorrorix.flowy.admin.features.entity.requests.RelationRequest;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.RelationType;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.PermissionType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ResourceType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.exceptions.HttpNotFoundException;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.services.ResourceRoleService;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.jooq.AlterTableUsingIndexStep;
import org.jooq.AttachableQueryPart;
import org.jooq.Condition;
import org.jooq.CreateIndexIncludeStep;
import org.jooq.CreateTableElementListStep;
import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Fields;
import org.jooq.ForeignKey;
import org.jooq.JSON;
import org.jooq.JSONB;
import org.jooq.Name;
import org.jooq.Query;
import org.jooq.SortField;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.conf.ParamType;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.QOM;
import org.jooq.impl.SQLDataType;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose Lombok-generated constructor takes the six final collaborator fields. It keeps
 * no state between calls, and every public database operation opens its own connection and closes
 * it with try-with-resources.
 */
@Component
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class JdbcPersistence implements EntityPersistence {

  /**
   * Primary key columns of these types are declared as identity columns. checkPrimaryKeyTypes also
   * uses this list to refuse moving a key away from these types.
   */
  private static final List<EntityDataType> IDENTITY_DATA_TYPES = List.of(EntityDataType.BIGINT, EntityDataType.INTEGER);

  /**
   * Gives getConnection the JDBC URL, username and password stored in a credential.
   */
  CredentialsSecurity credentialsSecurity;
  /**
   * Splits entity-side and table-side field lists into the groups the update path works from:
   * entity-only, table-only, common and differing.
   */
  FieldsComparator fieldsComparator;
  /**
   * Looks up stored entities by name, both for reading a persistence and for resolving relation
   * targets to ids.
   */
  EntityRepository entityRepository;
  /**
   * Checks USE permission on a stored entity before getPersistenceEntity exposes it.
   */
  ResourceRoleService resourceRoleService;
  /**
   * Parses JSON defaults read from a table and serializes JSON defaults written into a column
   * type.
   */
  ObjectMapper objectMapper;
  /**
   * Supplies the credential tied to an entity for the validate, generate, update and delete paths.
   */
  EntityFinder entityFinder;

  @Override
  public EntityPersistenceResult validate(final FlowyEntity entity) {
    // Dry run: the CREATE TABLE and index SQL is built and returned without executing, and an
    // existing table shows up in the result's diff instead of being rejected.
    return process(entity, false);
  }

  @Override
  public EntityPersistenceResult generate(final FlowyEntity entity) {
    validateRelations(entity);
    // Relation field types are checked against the related entity definitions before any
    // connection is opened.
    return process(entity, true);
  }

  @Override
  public EntityPersistenceResult validateUpdate(final FlowyEntity entity) {
    return updatePersistence(entity, false);
  }

  @Override
  public EntityPersistenceResult executeUpdate(final FlowyEntity entity) {
    return updatePersistence(entity, true);
  }

  @Override
  @SneakyThrows
  public List<String> delete(final FlowyEntity entity) {
    // Drops the entity's table on the entity's own credential and returns the executed DROP
    // statement. Both a missing table and a table that foreign keys point at are rejected with a
    // bad request.
    try (var connection = getConnection(entityFinder.getCredential(entity))) {
      var context = using(connection);
      // The name is matched case-insensitively, like the filters in the other methods.
      var table = context.meta().getTables().stream()
        .filter(t -> t.getName().equalsIgnoreCase(entity.getName()))
        .findFirst()
        .orElseThrow(() -> new HttpBadRequestException("Table %s not found".formatted(entity.getName())));

      // True when no table in the schema, this one included, has a foreign key pointing at this
      // table; any such reference stops the drop.
      var referencedTables = context.meta().getTables().stream()
        .noneMatch(t -> !table.getReferencesFrom(t.asTable()).isEmpty());
      if (!referencedTables) {
        throw new HttpBadRequestException("Table %s is referenced by another table".formatted(entity.getName()));
      }

      // The name comes from the metadata, so the DROP uses the database's own spelling rather than
      // the entity name's case. getSQL is read after execute and reports the statement that ran.
      var dropTable = context.dropTableIfExists(table.getUnqualifiedName().unquotedName());
      dropTable.execute();
      return List.of(dropTable.getSQL());
    }
  }

  @Override
  public ProcessCredentialType getType() {
    return ProcessCredentialType.JDBC;
  }

  /**
   * Resolves a name to both a live table and a stored entity. A stored entity wins: its permission
   * is checked and it is compared with the table, which may be absent. With only a table, its
   * columns come back as table-only fields with no entity version, and finding neither gives a
   * not-found error.
   */
  @Override
  @SneakyThrows
  public PersistenceEntity getPersistenceEntity(final String persistenceName, final ProcessCredentialEntity credential, final long userId) {
    try (var connection = getConnection(credential)) {
      var context = using(connection);
      var table = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(persistenceName))
        .findFirst();

      // The stored entity is looked up by the name as given, whether or not the table exists.
      var entity = entityRepository.findForGenerationByName(persistenceName);
      if (table.isEmpty() && entity.isEmpty()) {
        throw new HttpNotFoundException("Persistence and entity #%s were not found".formatted(persistenceName));
      }

      if (entity.isPresent()) {
        resourceRoleService.checkPermission(userId, entity.get().getId(), ResourceType.ENTITY, PermissionType.USE);
        return getPersistenceEntity(entity.get(), table.orElse(null));
      }

      // Reached only with the table present, since the both-absent case was rejected and a present
      // entity returned above.
      return getPersistenceEntity(table.get());
    }
  }

  /**
   * Turns an existing table into a creation request for an active entity on the given credential,
   * with the request's roles and no system permission roles. The entity name is the requested name
   * as typed, not the table's stored spelling.
   */
  @Override
  @SneakyThrows
  public EntityRequest getEntityRequest(final EntityFromPersistenceRequest request, final ProcessCredentialEntity credential) {
    try (var connection = getConnection(credential)) {
      var context = using(connection);
      var table = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(request.getPersistenceName()))
        .findFirst()
        .orElseThrow(() -> new HttpNotFoundException("Persistence #%s was not found".formatted(request.getPersistenceName())));

      var entityRequest = new EntityRequest();
      entityRequest.setName(request.getPersistenceName());
      entityRequest.setStatus(ActiveStatus.ACTIVE);
      entityRequest.setCredentialId(credential.getId());
      entityRequest.setRoles(request.getRoles());
      // Column reading feeds getFields, which turns the columns into request fields or rejects the
      // whole table.
      entityRequest.setFields(getFields(getTablePersistenceFields(table)));
      entityRequest.setSystemPermissionRoles(Collections.emptySet());

      return entityRequest;
    }
  }

  /**
   * Reports whether a table exists and whether it holds any row. The catch also covers opening the
   * connection, so a credential without URL, username or password, or a failed connect, reads as a
   * missing table instead of an error.
   */
  @Override
  @SneakyThrows
  public PersistenceInfo getPersistenceInfo(final ProcessCredentialEntity credential, final String tableName) {
    try (var connection = getConnection(credential)) {
      var exist = using(connection).meta().getTables().stream().anyMatch(t -> t.getName().equalsIgnoreCase(tableName));
      // Rows are counted only for an existing table. table(tableName) is plain SQL, so the name is
      // sent as given rather than in the metadata's spelling.
      var withData = exist && using(connection).fetchCount(table(tableName)) > 0;
      return new PersistenceInfo(exist, withData);
    } catch (HttpBadRequestException ex) {
      return new PersistenceInfo(false, false);
    }
  }

  /**
   * Tells whether a column holds values outside the range of fieldType, using outOfRange. A
   * missing table or a missing column answers false without querying any rows.
   */
  @Override
  @SneakyThrows
  public boolean existMoreThanRange(
    @NonNull final ProcessCredentialEntity credential,
    @NonNull final String entityName,
    @NonNull final String fieldName,
    @NonNull final EntityDataType fieldType
  ) {
    try (var connection = getConnection(credential)) {
      var context = using(connection);

      // The stream is empty when no table matches, so noneMatch is then true as well.
      var notExistColumn = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(entityName))
        .flatMap(Fields::fieldStream)
        .noneMatch(f -> f.getName().equalsIgnoreCase(fieldName));

      if (notExistColumn) {
        return false;
      }

      return context.fetchExists(
        context.selectOne()
          .from(table(entityName))
          .where(outOfRange(fieldName, fieldType))
      );
    }
  }

  /**
   * Maps table-derived fields to request fields. A relation whose target has no stored entity
   * throws as soon as that column is reached. Columns whose type has no mapping are gathered and
   * reported together in one error after the whole list is mapped.
   */
  private List<EntityFieldRequest> getFields(final List<PersistenceFlowyEntityFieldWithName> entityFields) {
    var notSupportedFields = new HashSet<String>();
    var fields = entityFields.stream()
      .map(f -> {
        // A null type marks a column class that getPersistenceDataType(Class) does not map. The
        // field is still converted, so every such name gets collected.
        if (f.getDataType() == null) {
          notSupportedFields.add(f.getName());
        }
        return getEntityFieldRequest(f);
      })
      .toList();

    if (!notSupportedFields.isEmpty()) {
      throw new HttpBadRequestException("Fields %s have not supported field types".formatted(notSupportedFields));
    }

    return fields;
  }

  /**
   * Shared body of validate and generate. Queries are built first and the current table is looked
   * up afterwards, so the diff in the result reflects the schema before any change. With
   * execution, an existing table is refused; otherwise CREATE TABLE runs before its indexes, each
   * as a separate statement.
   */
  @SneakyThrows
  private EntityPersistenceResult process(final FlowyEntity entity, final boolean withExecution) {
    try (var connection = getConnection(entityFinder.getCredential(entity))) {
      var context = using(connection);
      // Foreign key column types are checked against the live referenced tables only when
      // executing.
      var createTables = createTables(entity, context, withExecution);
      var createIndexes = createIndexes(entity, context);
      var table = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(entity.getName()))
        .findFirst();

      var result = new EntityPersistenceResult();
      // INLINED renders default values into the text, so the statement reads complete without bind
      // values.
      result.getStatements().add(createTables.getSQL(ParamType.INLINED));
      result.getStatements().addAll(createIndexes.stream().map(AttachableQueryPart::getSQL).toList());
      result.getEntities().add(getPersistenceEntity(entity, table.orElse(null)));

      if (withExecution && table.isPresent()) {
        // The result rides along in the exception, so the caller still sees the diff against the
        // table that already exists.
        throw new HttpBadRequestException("Table %s already exists".formatted(entity.getName()), result);
      }

      if (withExecution) {
        // The table has to exist before CREATE INDEX can refer to it.
        createTables.execute();
        createIndexes.forEach(Query::execute);
      }
      return result;
    }
  }

  /**
   * Shared body of validateUpdate and executeUpdate. It diffs the entity with the existing table,
   * then queues statements in a fixed order: foreign key drops; column additions, changes and
   * drops; search index and reference changes; and last the version comment. With execution they
   * run as one jOOQ batch, and database errors come back as bad requests carrying the driver's
   * message.
   */
  @SneakyThrows
  private EntityPersistenceResult updatePersistence(final FlowyEntity entity, final boolean withExecution) {
    try (var connection = getConnection(entityFinder.getCredential(entity))) {
      var context = using(connection);
      var table = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(entity.getName()))
        .findFirst();
      if (table.isEmpty()) {
        throw getTableNotFoundException(entity.getName());
      }

      var result = new EntityPersistenceResult();
      // The comparison also checks that the primary key keeps its name and type, and throws
      // otherwise.
      var persistenceEntity = getPersistenceEntity(entity, table.get());
      result.getEntities().add(persistenceEntity);

      // Constraints and indexes are dropped ahead of the column statements in the batch, so a
      // column's old reference is gone before the column is renamed, retyped or dropped.
      var droppedIndexesAndReferences = dropForeignKeyIndexesAndReferences(persistenceEntity, context);
      result.getStatements().addAll(droppedIndexesAndReferences.stream().map(AttachableQueryPart::getSQL).toList());

      var queries = new ArrayList<Query>(droppedIndexesAndReferences);

      // The live table's current primary key is passed in for the statements that move the key to
      // another column.
      var updateFields = updateFields(persistenceEntity, context, table.get().getPrimaryKey(), withExecution);
      result.getStatements().addAll(updateFields.stream().map(t -> t.getSQL(ParamType.INLINED)).toList());
      queries.addAll(updateFields);

      var updatedIndexesAndReferences = updateIndexesAndReferences(entity, persistenceEntity, context, table.get(), withExecution);
      result.getStatements().addAll(updatedIndexesAndReferences.stream().map(AttachableQueryPart::getSQL).toList());
      queries.addAll(updatedIndexesAndReferences);

      // The version comment is rewritten only when something else changes, so an entity that
      // matches its table yields no statements at all.
      if (!queries.isEmpty()) {
        var updateComment = updateComment(persistenceEntity, context);
        result.getStatements().add(updateComment.getSQL(ParamType.INLINED));
        queries.add(updateComment);
      }

      if (withExecution && !queries.isEmpty()) {
        try {
          context.batch(queries).execute();
          // After a successful batch, the old names are cleared on the passed entity, so a rename
          // is not emitted again when this entity is compared next.
          entity.getFields().forEach(f -> f.setOldName(null));
        } catch (DataAccessException e) {
          throw new HttpBadRequestException(e.getMessage());
        }
      }

      return result;
    }
  }

  /**
   * Stores the entity side of the version as the table comment, in the form getTableVersion
   * parses; for example, version 4 becomes Version: 4.
   */
  private Query updateComment(final PersistenceEntity entity, final DSLContext context) {
    return context.commentOnTable(table(entity.getName())).is(getVersionComment(entity.getVersion().entity()));
  }

  /**
   * Builds the comparison of a stored entity against a table that may be null. With no table, the
   * version's table side is null and every entity field is listed as entity-only.
   */
  private PersistenceEntity getPersistenceEntity(final FlowyEntity entity, final Table<?> table) {
    var persistenceEntity = new PersistenceEntity();
    var tableVersion = getTableVersion(table);

    persistenceEntity.setName(entity.getName());
    persistenceEntity.setVersion(new PersistenceVersion(entity.getVersion(), tableVersion));
    persistenceEntity.setFields(getPersistenceDiffFields(entity, table));

    return persistenceEntity;
  }

  /**
   * Describes a table that has no stored entity: only the table's version and its columns, all in
   * the table-only group.
   */
  private PersistenceEntity getPersistenceEntity(final Table<?> table) {
    var persistenceEntity = new PersistenceEntity();
    var tableVersion = getTableVersion(table);
    var persistenceDiffFields = new PersistenceFields();

    persistenceEntity.setName(table.getName());
    persistenceEntity.setVersion(new PersistenceVersion(null, tableVersion));
    persistenceDiffFields.getPersistence().addAll(getTablePersistenceFields(table));
    persistenceEntity.setFields(persistenceDiffFields);

    return persistenceEntity;
  }

  /**
   * Copies a table-derived field into a request field, resolving a relation to the stored entity's
   * id. Every field produced here is made visible on the databrowser.
   */
  private EntityFieldRequest getEntityFieldRequest(final PersistenceFlowyEntityFieldWithName entityField) {
    var entityFieldRequest = new EntityFieldRequest();
    entityFieldRequest.setName(entityField.getName());
    entityFieldRequest.setDataType(entityField.getDataType());
    entityFieldRequest.setRequired(entityField.isRequired());
    entityFieldRequest.setSearchType(entityField.getSearchType());
    entityFieldRequest.setUnique(entityField.isUnique());
    entityFieldRequest.setPrimaryKey(entityField.isPrimaryKey());
    entityFieldRequest.setDefaultValue(entityField.getDefaultValue());
    if (entityField.getRelation() != null) {
      entityFieldRequest.setRelation(getRelationRequest(entityField.getRelation()));
    }
    entityFieldRequest.setVisibleOnDatabrowser(true);
    return entityFieldRequest;
  }

  /**
   * Finds the stored entity named by a table-side relation and keeps the relation type. A target
   * with no stored entity is a bad request.
   */
  private RelationRequest getRelationRequest(final PersistenceRelation relation) {
    var relationId = entityRepository.findIdByName(relation.getEntityName());
    if (relationId.isPresent()) {
      var relationRequest = new RelationRequest();
      relationRequest.setId(relationId.get().getId());
      relationRequest.setType(relation.getType());
      return relationRequest;
    }

    throw new HttpBadRequestException("Entity %s for relation was not found".formatted(relation.getEntityName()));
  }

  /**
   * Reads the version that createTables and updateComment write as the table comment. A null table
   * gives null, and a comment of exactly Version: followed by digits gives that number; for
   * example, Version: 12 gives 12. Any other comment, such as Version: 12 draft, gives 0.
   */
  private Integer getTableVersion(final Table<?> table) {
    if (table == null) {
      return null;
    } else if (!table.getComment().matches("Version: \\d+")) {
      return 0;
    } else {
      return Integer.parseInt(table.getComment().replace("Version: ", ""));
    }
  }

  /**
   * Without a table, all entity fields are reported as to be added. With one, the primary key
   * rules are checked before FieldsComparator groups the fields.
   */
  private PersistenceFields getPersistenceDiffFields(final FlowyEntity entity, final Table<?> table) {
    var entityPersistenceFields = getEntityPersistenceFields(entity);
    if (table == null) {
      var persistenceFields = new PersistenceFields();
      persistenceFields.getEntity().addAll(entityPersistenceFields);
      return persistenceFields;
    }

    var tablePersistenceFields = getTablePersistenceFields(table);
    validateUpdateFields(entityPersistenceFields, tablePersistenceFields);
    return fieldsComparator.compareFields(entityPersistenceFields, tablePersistenceFields);
  }

  /**
   * Uses the first primary key field on each side, and both sides must have one. The entity's key
   * must keep the table key's data type and its exact name, compared case-sensitively; for
   * example, entity key id BIGINT against table key id INTEGER is rejected.
   */
  private void validateUpdateFields(
    @NonNull final List<PersistenceFlowyEntityFieldWithName> entityFields,
    @NonNull final List<PersistenceFlowyEntityFieldWithName> tableFields
  ) {
    var entityPrimaryKey = entityFields.stream()
      .filter(PersistenceFlowyEntityField::isPrimaryKey)
      .findFirst()
      .orElseThrow(() -> new HttpBadRequestException("At least one entity field should be a primary key."));

    var tablePrimaryKey = tableFields.stream()
      .filter(PersistenceFlowyEntityField::isPrimaryKey)
      .findFirst()
      .orElseThrow(() -> new HttpBadRequestException("At least one table field should be a primary key."));

    if (!entityPrimaryKey.getDataType().equals(tablePrimaryKey.getDataType())) {
      throw new HttpBadRequestException("The primary key data type can not be updated.");
    }

    if (!entityPrimaryKey.getName().equals(tablePrimaryKey.getName())) {
      throw new HttpBadRequestException("The primary key name can not be updated.");
    }
  }

  /**
   * Converts entity fields into the same shape that getTablePersistenceFields gives for columns,
   * so the two lists can be compared. A field's relation is found by matching the field name
   * case-insensitively against the relation's field.
   */
  private List<PersistenceFlowyEntityFieldWithName> getEntityPersistenceFields(final FlowyEntity entity) {
    var entityFields = new ArrayList<PersistenceFlowyEntityFieldWithName>();
    entity.getFields().forEach(f -> {
      var relation = entity.getRelations().stream().filter(r -> r.getField().equalsIgnoreCase(f.getName())).findFirst();

      // The cast to Object selects the getDefaultValue(EntityDataType, Object) overload, which
      // brings defaults into the Java types the table side produces; for example, a BIGINT default
      // of 5 becomes 5L.
      entityFields.add(
        new PersistenceFlowyEntityFieldWithName(
          f.getDataType(),
          f.isRequired(),
          f.getSearchType(),
          f.isUnique(),
          f.isPrimaryKey(),
          relation.map(r -> new PersistenceRelation(r.getRelation().getName(), r.getType())).orElse(null),
          f.getName(),
          f.getOldName(),
          f.getDefaultValue() == null ? null : getDefaultValue(f.getDataType(), (Object) f.getDefaultValue()),
          f.isSortable()
        )
      );
    });

    return entityFields;
  }

  /**
   * Reads each column of a live table into a field description: type, NOT NULL, searchable,
   * primary key, unique, relation and default. Old name is null and sortable is false for every
   * column read this way.
   */
  private List<PersistenceFlowyEntityFieldWithName> getTablePersistenceFields(final Table<?> table) {
    var tablePersistenceFields = new ArrayList<PersistenceFlowyEntityFieldWithName>();

    var tableFields = table.fields();
    // A table without a primary key leaves this list empty, so no column is marked as a key.
    List<? extends TableField<?, ?>> tablePrimaryKeys = table.getPrimaryKey() != null
      ? table.getPrimaryKey().getFields()
      : new ArrayList<>();
    var tableUniqueKeys = table.getUniqueKeys();
    var tableIndexes = table.getIndexes();
    var tableReferences = table.getReferences();

    for (var tableField : tableFields) {
      var dataType = getPersistenceDataType(tableField.getType());
      var required = !tableField.getDataType().nullable();
      // A column counts as searchable when an index whose name contains _search_index covers it,
      // which is the suffix getSearchIndexName gives; other indexes do not count.
      var searchType = tableIndexes
        .stream()
        .anyMatch(ti -> ti
          .getFields()
          .stream()
          .anyMatch(f -> f.getName().equalsIgnoreCase(tableField.getName()) && ti.getName().contains("_search_index"))
        )
        ? SearchType.OPTIONAL
        : SearchType.NO;

      var primaryKey = tablePrimaryKeys.stream().anyMatch(pk -> pk.getName().equalsIgnoreCase(tableField.getName()));
      // A primary key column is reported as unique as well, whether or not a separate unique key
      // exists.
      var unique = primaryKey || tableUniqueKeys.stream().anyMatch(pk -> pk.getFields().stream().anyMatch(f -> f.getName().equalsIgnoreCase(tableField.getName())));

      var relation = getRelation(tableReferences, tableField);

      // A cast default expression is read through getCastDefaultValue. Any other default is parsed
      // from the expression's name by the mapped type, and columns of unmapped types keep no
      // default.
      Object defaultValue = null;
      var defaultValueField = tableField.getDataType().defaultValue();
      if (defaultValueField != null) {
        if (defaultValueField instanceof QOM.Cast<?> cast) {
          defaultValue = getCastDefaultValue(cast);
        } else if (dataType != null) {
          defaultValue = getDefaultValue(dataType, defaultValueField.getName());
        }
      }

      tablePersistenceFields.add(new PersistenceFlowyEntityFieldWithName(
        dataType,
        required,
        searchType,
        unique,
        primaryKey,
        relation,
        tableField.getName(),
        null,
        defaultValue,
        false
      ));
    }

    return tablePersistenceFields;
  }

  @NonNull
  @SneakyThrows
  private Object getCastDefaultValue(@NonNull final QOM.Cast<?> cast) {
    // remove quotes from start and end of the string
    var field = cast.$field().toString().replaceFirst("^'", "").replaceFirst("'$", "");

    return switch (cast.getDataType().getTypeName()) {
      case "bigint" -> Long.parseLong(field);
      case "integer" -> Integer.parseInt(field);
      case "double precision", "double" -> Double.parseDouble(field);
      case "real", "float" -> Float.parseFloat(field);
      case "json" -> objectMapper.readValue(field, new TypeReference<>() {});
      case "boolean" -> Boolean.parseBoolean(field);
      case "timestamp", "timestamp with time zone" -> Timestamp.valueOf(field);
      default -> field;
    };
  }

  /**
   * Parses a default read from a column by its mapped type. JSON goes through ObjectMapper into
   * generic Java values such as maps and lists, and timestamps need the yyyy-mm-dd hh:mm:ss form
   * that Timestamp.valueOf accepts. The switch covers every EntityDataType constant, so it needs
   * no default branch.
   */
  @SneakyThrows
  private Object getDefaultValue(final EntityDataType dataType, final String value) {
    return switch (dataType) {
      case BIGINT -> Long.parseLong(value);
      case INTEGER -> Integer.parseInt(value);
      case DOUBLE -> Double.parseDouble(value);
      case FLOAT -> Float.parseFloat(value);
      case JSON -> objectMapper.readValue(value, new TypeReference<>() {});
      case BOOLEAN -> Boolean.parseBoolean(value);
      case VARCHAR -> value;
      case TIMESTAMP -> Timestamp.valueOf(value);
    };
  }

  /**
   * Maps the Java class jOOQ reports for a column to an entity type. TIMESTAMP accepts both
   * Timestamp and OffsetDateTime, and JSON accepts both JSON and JSONB. Any other class gives
   * null, which getFields rejects and which checkTypes and getCreateIndex never match.
   */
  @Nullable
  private EntityDataType getPersistenceDataType(@NonNull final Class<?> type) {
    if (type.equals(String.class)) {
      return EntityDataType.VARCHAR;
    } else if (type.equals(Timestamp.class) || type.equals(OffsetDateTime.class)) {
      return EntityDataType.TIMESTAMP;
    } else if (type.equals(Long.class)) {
      return EntityDataType.BIGINT;
    } else if (type.equals(Integer.class)) {
      return EntityDataType.INTEGER;
    } else if (type.equals(Double.class)) {
      return EntityDataType.DOUBLE;
    } else if (type.equals(Float.class)) {
      return EntityDataType.FLOAT;
    } else if (type.equals(Boolean.class)) {
      return EntityDataType.BOOLEAN;
    } else if (type.equals(JSON.class) || type.equals(JSONB.class)) {
      return EntityDataType.JSON;
    }
    return null;
  }

  /**
   * Uses the first foreign key that includes the column. The target is the table owning the
   * referenced key, the type is ONE_TO_MANY for every column read this way, and the constraint
   * name is kept so dropForeignKeyIndexesAndReferences can drop it by name.
   */
  private PersistenceRelation getRelation(final List<? extends ForeignKey<?, ?>> tableReferences, final Field<?> tableField) {
    var relation = tableReferences.stream()
      .filter(r -> r.getFields().stream().anyMatch(f -> f.getName().equalsIgnoreCase(tableField.getName())))
      .findFirst();
    return relation
      .map(fk -> new PersistenceTableRelation(fk.getKey().getTable().getName(), RelationType.ONE_TO_MANY, fk.getName()))
      .orElse(null);
  }

  /**
   * Builds one CREATE TABLE from the entity definition, with columns, key, unique constraints,
   * foreign keys and the version comment. The builder calls change createTable itself, so their
   * return values are not kept.
   */
  private CreateTableElementListStep createTables(final FlowyEntity entity, final DSLContext context, final boolean withExecution) {
    var createTable = context.createTable(unquotedName(entity.getName()));

    entity.getFields().forEach(f -> {
      var type = getPersistenceDataType(f.getDataType(), f.getDefaultValue(), f.isRequired());
      if (f.isPrimaryKey()) {
        createTable.primaryKey(unquotedName(f.getName()));
        // Integer-typed primary keys become identity columns, so the database generates their
        // values.
        if (List.of(EntityDataType.BIGINT, EntityDataType.INTEGER).contains(f.getDataType())) {
          type = type.identity(true);
        }
      }

      var column = createTable.column(unquotedName(f.getName()), type);

      if (f.isUnique()) {
        column.unique(unquotedName(f.getName()));
      }
    });

    // Each referenced table must already exist in the database, or the create is refused with a
    // table-not-found error.
    entity.getRelations().forEach(r -> {
      var relationTable = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(r.getRelation().getName()))
        .findFirst()
        .orElseThrow(() -> getTableNotFoundException(r.getRelation().getName()));

      if (withExecution) {
        // The referenced table must have a primary key here; otherwise requireNonNull throws a
        // NullPointerException.
        checkTypes(r.getField(), entity.getFields(), Objects.requireNonNull(relationTable.getPrimaryKey()));
      }

      // The referenced column name comes from the related entity's definition, not from the live
      // table. generate has already made sure such a key exists, while validate gets a
      // NoSuchElementException when none does.
      var primaryKey = r
        .getRelation()
        .getFields()
        .stream()
        .filter(FlowyEntityField::isPrimaryKey)
        .map(FlowyEntityField::getName)
        .findFirst()
        .orElseThrow();
      createTable.constraints(
        foreignKey(unquotedName(r.getField())).references(unquotedName(r.getRelation().getName()), unquotedName(primaryKey))
      );
    });

    createTable.comment(getVersionComment(entity.getVersion()));

    return createTable;
  }

  /**
   * Column statements come in order: additions, then changes, then drops, all within the single
   * update batch.
   */
  private List<Query> updateFields(
    final PersistenceEntity entity,
    final DSLContext context,
    final UniqueKey<?> oldPrimaryKey,
    final boolean withExecution
  ) {
    var queries = new ArrayList<Query>();
    queries.addAll(getAddFieldQueries(entity, context, oldPrimaryKey, withExecution));
    queries.addAll(getUpdateFieldQueries(entity, context, oldPrimaryKey, withExecution));
    queries.addAll(getDropFieldQueries(entity, context));
    return queries;
  }

  /**
   * Columns that exist only in the table, with no matching entity field, are dropped.
   */
  private List<Query> getDropFieldQueries(final PersistenceEntity entity, final DSLContext context) {
    var dropQueries = new ArrayList<Query>();

    entity
      .getFields()
      .getPersistence()
      .forEach(f ->
          dropQueries.add(context.alterTable(unquotedName(entity.getName())).dropColumn(unquotedName(f.getName())))
      );

    return dropQueries;
  }

  /**
   * Adds each entity-only field as a new column with its type, NOT NULL and default. On execution,
   * a required column without a default is allowed only for an empty table. A new primary key's
   * queries are appended after its ADD COLUMN, so the column exists before the key moves onto it.
   */
  private List<Query> getAddFieldQueries(
    final PersistenceEntity entity,
    final DSLContext context,
    final UniqueKey<?> oldPrimaryKey,
    final boolean withExecution
  ) {
    var addQueries = new ArrayList<Query>();

    entity.getFields().getEntity().forEach(f -> {
      var dataType = getPersistenceDataType(f.getDataType(), f.getDefaultValue(), f.isRequired());

      if (withExecution && f.isRequired() && f.getDefaultValue() == null) {
        checkRequiredColumn(context, entity.getName(), f.getName());
      }

      List<Query> primaryKeyQuery = null;
      if (f.isPrimaryKey()) {
        checkPrimaryKeyTypes(oldPrimaryKey, f.getDataType());
        // The live key's constraint is dropped and recreated under the same name on the new
        // column.
        primaryKeyQuery = getUpdatePrimaryKeyQueries(context, entity.getName(), f.getName(), oldPrimaryKey.getName());
        if (List.of(EntityDataType.BIGINT, EntityDataType.INTEGER).contains(f.getDataType())) {
          dataType = dataType.identity(true);
        }
      }

      addQueries.add(context.alterTable(unquotedName(entity.getName())).addColumn(unquotedName(f.getName()), dataType));

      if (f.isUnique()) {
        addQueries.add(getUniqueQuery(context, entity.getName(), f.getName()));
      }

      if (primaryKeyQuery != null) {
        addQueries.addAll(primaryKeyQuery);
      }
    });

    return addQueries;
  }

  /**
   * Builds statements for fields present on both sides that differ. A rename comes first, so later
   * statements use the new name. Then the key move is prepared, the type is changed once
   * validateUpdateDataType allows it, a unique constraint is added, nullability follows the
   * entity, the key statements are appended, and the default is adjusted last.
   */
  @NonNull
  private List<Query> getUpdateFieldQueries(
    @NonNull final PersistenceEntity entity,
    @NonNull final DSLContext context,
    @NonNull final UniqueKey<?> oldPrimaryKey,
    final boolean withExecution
  ) {
    var updateQueries = new ArrayList<Query>();

    entity.getFields().getDifferences().forEach(f -> {
      // On execution, turning an optional column required without a default is allowed only while
      // the table has no rows.
      if (withExecution && !f.persistence().isRequired() && f.entity().isRequired() && f.entity().getDefaultValue() == null) {
        checkRequiredColumn(context, entity.getName(), f.entity().getName());
      }

      // The default is left out of this type because updateDefaultValue sets or drops it with its
      // own statement.
      var dataType = getPersistenceDataType(f.entity().getDataType(), null, f.entity().isRequired());
      List<Query> primaryKeyQuery = null;
      // Renames only when an old name is set and the entity's name differs from the column's
      // current name; the old name is used as the column to rename.
      if (f.entity().getOldName() != null && !f.entity().getName().equals(f.persistence().getName())) {
        updateQueries.add(
          context.alterTable(unquotedName(entity.getName())).renameColumn(unquotedName(f.entity().getOldName())).to(unquotedName(f.entity().getName()))
        );
      }

      if (f.entity().isPrimaryKey() && !f.persistence().isPrimaryKey()) {
        checkPrimaryKeyTypes(oldPrimaryKey, f.entity().getDataType());
        primaryKeyQuery = getUpdatePrimaryKeyQueries(context, entity.getName(), f.entity().getName(), oldPrimaryKey.getName());
        if (IDENTITY_DATA_TYPES.contains(f.entity().getDataType())) {
          dataType = dataType.identity(true);
        }
      }

      if (!f.entity().getDataType().equals(f.persistence().getDataType())) {
        validateUpdateDataType(f, entity.getName(), context);

        updateQueries.add(context.alterTable(unquotedName(entity.getName())).alterColumn(unquotedName(f.entity().getName())).set(dataType));
      }

      // Only a column newly made unique gets a constraint, and on execution existing duplicate
      // values block it.
      if (f.entity().isUnique() && !f.persistence().isUnique()) {
        if (withExecution && columnHasDuplicates(context, f.entity().getName(), entity.getName())) {
          throw new HttpBadRequestException("Could not create unique index, column '%s' has duplicates.".formatted(f.entity().getName()));
        }
        updateQueries.add(getUniqueQuery(context, entity.getName(), f.entity().getName()));
      }

      if (!f.entity().isRequired() && f.persistence().isRequired()) {
        updateQueries.add(context.alterTable(unquotedName(entity.getName())).alterColumn(unquotedName(f.entity().getName())).dropNotNull());
      }

      if (f.entity().isRequired() && !f.persistence().isRequired()) {
        updateQueries.add(context.alterTable(unquotedName(entity.getName())).alterColumn(unquotedName(f.entity().getName())).setNotNull());
      }

      if (primaryKeyQuery != null) {
        updateQueries.addAll(primaryKeyQuery);
      }

      updateDefaultValue(f, entity, updateQueries, context);
    });

    return updateQueries;
  }

  /**
   * Rejects type changes away from VARCHAR; changes from JSON, BOOLEAN or TIMESTAMP to anything
   * but VARCHAR; and changes from a number type to BOOLEAN, JSON or TIMESTAMP. It then checks
   * stored values when BIGINT or DOUBLE narrows to INTEGER or FLOAT.
   */
  private void validateUpdateDataType(
    @NonNull final PersistenceDifferences field,
    @NonNull final String tableName,
    @NonNull final DSLContext context
  ) {
    var invalidVarchar = EntityDataType.VARCHAR.equals(field.persistence().getDataType())
      && !EntityDataType.VARCHAR.equals(field.entity().getDataType());

    var invalidJson = EntityDataType.JSON.equals(field.persistence().getDataType())
      && !Set.of(EntityDataType.VARCHAR, EntityDataType.JSON).contains(field.entity().getDataType());

    var invalidBoolean = EntityDataType.BOOLEAN.equals(field.persistence().getDataType())
      && !Set.of(EntityDataType.VARCHAR, EntityDataType.BOOLEAN).contains(field.entity().getDataType());

    var invalidNumber = Set
      .of(EntityDataType.BIGINT, EntityDataType.INTEGER, EntityDataType.DOUBLE, EntityDataType.FLOAT)
      .contains(field.persistence().getDataType()) &&
      Set.of(EntityDataType.BOOLEAN, EntityDataType.JSON, EntityDataType.TIMESTAMP).contains(field.entity().getDataType());

    var invalidTimestamp = EntityDataType.TIMESTAMP.equals(field.persistence().getDataType())
      && !Set.of(EntityDataType.VARCHAR, EntityDataType.TIMESTAMP).contains(field.entity().getDataType());

    if (invalidVarchar || invalidJson || invalidBoolean || invalidNumber || invalidTimestamp) {
      throw new HttpBadRequestException(
        "Field '%s' can't be updated from '%s' type to '%s' type.".formatted(
          field.entity().getName(),
          field.persistence().getDataType(),
          field.entity().getDataType()
        )
      );
    }

    if (Set.of(EntityDataType.BIGINT, EntityDataType.DOUBLE).contains(field.persistence().getDataType())
      && Set.of(EntityDataType.INTEGER, EntityDataType.FLOAT).contains(field.entity().getDataType())
    ) {
      // For example, BIGINT to INTEGER with a stored 3000000000 finds a row at or above 2147483648
      // and rejects the change. DOUBLE to FLOAT with 1e39 exceeds Float.MAX_VALUE and is rejected
      // too.
      var existMoreThanRange = context.fetchExists(
        context.selectOne()
          .from(table(tableName))
          .where(outOfRange(field.persistence().getName(), field.entity().getDataType()))
      );

      if (existMoreThanRange) {
        throw new HttpBadRequestException(
          "Column '%s' can't change the type to '%s', it has values out of range.".formatted(
            field.persistence().getName(),
            field.entity().getDataType()
          )
        );
      }
    }
  }

  /**
   * Counts value groups that occur in more than one row. SQL grouping puts NULLs into one group,
   * so two NULL rows also count. Both names go in as plain SQL through field and table.
   */
  private boolean columnHasDuplicates(@NonNull final DSLContext context, @NonNull final String fieldName, @NonNull final String tableName) {
    var duplicatesCount = context.selectCount()
      .from(context.select(field(fieldName)).from(table(tableName)).groupBy(field(fieldName)).having(count().gt(1)))
      .fetchOne(0, Integer.class);
    return duplicatesCount > 0;
  }

  /**
   * Sets the column default when the entity has one that does not equal the table's. The
   * comparison uses the normalized Java values, so 5L against 5L adds nothing. The default is
   * dropped when only the table has one.
   */
  private void updateDefaultValue(
    @NonNull final PersistenceDifferences field,
    @NonNull final PersistenceEntity entity,
    @NonNull final List<Query> updateQueries,
    @NonNull final DSLContext context
  ) {
    if (field.entity().getDefaultValue() != null && !field.entity().getDefaultValue().equals(field.persistence().getDefaultValue())) {
      updateQueries.add(
        context.alterTable(unquotedName(entity.getName()))
          .alterColumn(unquotedName(field.entity().getName()))
          .setDefault(getDefaultValueObject(field.entity().getDataType(), field.entity().getDefaultValue().toString()))
      );
    }

    if (field.entity().getDefaultValue() == null && field.persistence().getDefaultValue() != null) {
      updateQueries.add(
        context.alterTable(unquotedName(entity.getName())).alterColumn(unquotedName(field.entity().getName())).dropDefault()
      );
    }
  }

  /**
   * Turns a default's text into the typed value given to SET DEFAULT. JSON is wrapped as jOOQ JSON
   * rather than parsed.
   */
  @NonNull
  private Object getDefaultValueObject(@NonNull final EntityDataType dataType, @NonNull final String defaultValue) {
    return switch (dataType) {
      case BIGINT -> Long.parseLong(defaultValue);
      case INTEGER -> Integer.parseInt(defaultValue);
      case DOUBLE -> Double.valueOf(defaultValue);
      case FLOAT -> Float.valueOf(defaultValue);
      case JSON -> JSON.valueOf(defaultValue);
      case BOOLEAN -> Boolean.valueOf(defaultValue);
      case VARCHAR -> defaultValue;
      case TIMESTAMP -> Timestamp.valueOf(defaultValue);
    };
  }

  /**
   * Normalizes an entity-side default. INTEGER, DOUBLE, JSON, BOOLEAN and VARCHAR values pass
   * through unchanged, while BIGINT, FLOAT and TIMESTAMP are parsed from their text; for example,
   * Integer 7 for a BIGINT field becomes 7L.
   */
  @NonNull
  @SneakyThrows
  private Object getDefaultValue(@NonNull final EntityDataType dataType, @NonNull final Object defaultValue) {
    return switch (dataType) {
      case INTEGER, DOUBLE, JSON, BOOLEAN, VARCHAR -> defaultValue;
      case BIGINT -> Long.parseLong(defaultValue.toString());
      case FLOAT -> Float.valueOf(defaultValue.toString());
      case TIMESTAMP -> Timestamp.valueOf(defaultValue.toString());
    };
  }

  /**
   * Refuses a required column without a default when the table holds any row; an empty table
   * passes. The table name is sent as plain SQL through from(String).
   */
  private void checkRequiredColumn(final DSLContext context, final String tableName, final String fieldName) {
    var count = context.selectCount().from(tableName).fetchOne(0, Integer.class);
    var isEmpty = count == 0;
    if (!isEmpty) {
      throw new HttpBadRequestException("Field %s cannot be required without default value".formatted(fieldName));
    }
  }

  /**
   * The unique constraint gets no name of its own, so the database chooses it.
   */
  private AlterTableUsingIndexStep getUniqueQuery(final DSLContext context, final String entityName, final String fieldName) {
    return context.alterTable(unquotedName(entityName)).add(constraint().unique(unquotedName(fieldName)));
  }

  /**
   * Compares the first column of the current key with the new key's type. A BIGINT or INTEGER key
   * may not move to another type, so BIGINT to VARCHAR is rejected, while VARCHAR to BIGINT
   * passes.
   */
  private void checkPrimaryKeyTypes(final UniqueKey<?> oldPrimaryKey, final EntityDataType newPrimaryKeyDataType) {
    var pk = (TableField<?, ?>) oldPrimaryKey.getFields().stream().findFirst().orElseThrow();
    var pkType = getPersistenceDataType(pk.getType());

    if (IDENTITY_DATA_TYPES.contains(pkType) && !IDENTITY_DATA_TYPES.contains(newPrimaryKeyDataType)) {
      throw new HttpBadRequestException("Primary key can't be change from %s to %s".formatted(pkType, newPrimaryKeyDataType));
    }
  }

  /**
   * Drops the current key constraint and adds one under the same name on the new column, so the
   * key's name stays the same across the move.
   */
  private List<Query> getUpdatePrimaryKeyQueries(
    final DSLContext context,
    final String entityName,
    final String fieldName,
    final String oldPrimaryKeyName
  ) {
    var updatePrimaryKeyQueries = new ArrayList<Query>();
    updatePrimaryKeyQueries.add(context.alterTable(unquotedName(entityName)).dropPrimaryKey(unquotedName(oldPrimaryKeyName)));
    updatePrimaryKeyQueries.add(
      context.alterTable(unquotedName(entityName)).add(constraint(unquotedName(oldPrimaryKeyName)).primaryKey(unquotedName(fieldName)))
    );

    return updatePrimaryKeyQueries;
  }

  /**
   * Builds the column type. FLOAT maps to REAL, and numbers and timestamps parse the default from
   * its text. BOOLEAN and VARCHAR defaults are cast, so they must already be a Boolean or a
   * String, and JSON defaults are serialized with ObjectMapper. Required adds NOT NULL; for
   * example, INTEGER with default 10 and required gives INTEGER DEFAULT 10 NOT NULL.
   */
  @SneakyThrows
  private DataType<? extends Serializable> getPersistenceDataType(
    EntityDataType dataType,
    Object defaultValue,
    boolean isRequired
  ) {
    DataType<?> baseType = switch (dataType) {
      case BIGINT -> defaultValue == null
        ? SQLDataType.BIGINT
        : SQLDataType.BIGINT.defaultValue(Long.parseLong(defaultValue.toString()));
      case INTEGER -> defaultValue == null
        ? SQLDataType.INTEGER
        : SQLDataType.INTEGER.defaultValue(Integer.parseInt(defaultValue.toString()));
      case DOUBLE -> defaultValue == null
        ? SQLDataType.DOUBLE
        : SQLDataType.DOUBLE.defaultValue(Double.parseDouble(defaultValue.toString()));
      case FLOAT -> defaultValue == null
        ? SQLDataType.REAL
        : SQLDataType.REAL.defaultValue(Float.parseFloat(defaultValue.toString()));
      case JSON -> defaultValue == null
        ? SQLDataType.JSON
        : SQLDataType.JSON.defaultValue(JSON.valueOf(objectMapper.writeValueAsString(defaultValue)));
      case BOOLEAN -> defaultValue == null
        ? SQLDataType.BOOLEAN
        : SQLDataType.BOOLEAN.defaultValue((Boolean) defaultValue);
      case VARCHAR -> defaultValue == null
        ? SQLDataType.VARCHAR
        : SQLDataType.VARCHAR.defaultValue((String) defaultValue);
      case TIMESTAMP -> defaultValue == null
        ? SQLDataType.TIMESTAMP
        : SQLDataType.TIMESTAMP.defaultValue(Timestamp.valueOf(defaultValue.toString()));
    };

    var type = (DataType<? extends Serializable>) baseType;
    if (isRequired) {
      type = type.notNull();
    }

    return type;
  }

  /**
   * On generate, compares the entity's relation field, found case-insensitively, with the first
   * primary key column of the live referenced table. A key of an unmapped class maps to null and
   * never matches, and a relation field missing from the entity throws NoSuchElementException.
   */
  private void checkTypes(
    final String relationFieldName,
    final List<FlowyEntityField> entityFields,
    final UniqueKey<?> tablePrimaryKey
  ) {
    var entityRelationField = entityFields.stream()
      .filter(f -> relationFieldName.equalsIgnoreCase(f.getName()))
      .findFirst()
      .orElseThrow();
    var tablePrimaryKeyField = (TableField<?, ?>) tablePrimaryKey.getFields().stream().findFirst().orElseThrow();
    if (!entityRelationField.getDataType().equals(getPersistenceDataType(tablePrimaryKeyField.getType()))) {
      throw new HttpBadRequestException(
        "Fields %s and %s have different types in the table!".formatted(
          relationFieldName,
          tablePrimaryKeyField.getQualifiedName().unquotedName()
        )
      );
    }
  }

  /**
   * The search index comes first, then one index per relation field, and their SQL appears in the
   * result in this order.
   */
  private List<CreateIndexIncludeStep> createIndexes(final FlowyEntity entity, final DSLContext context) {
    var indexes = new ArrayList<CreateIndexIncludeStep>();
    createSearchIndexes(entity, context, indexes);
    createFkIndex(entity, context, indexes);
    return indexes;
  }

  /**
   * Puts all searchable fields except JSON ones into one composite index named by
   * getSearchIndexName. For example, name OPTIONAL, tags JSON OPTIONAL and age NO give an index on
   * name only, and no searchable field means no index.
   */
  private void createSearchIndexes(
    @NonNull final FlowyEntity entity,
    @NonNull final DSLContext context,
    @NonNull final ArrayList<CreateIndexIncludeStep> indexes
  ) {
    var searchIndex = new ArrayList<Name>();

    entity.getFields().forEach(f -> {
      if (!SearchType.NO.equals(f.getSearchType()) && !EntityDataType.JSON.equals(f.getDataType())) {
        searchIndex.add(unquotedName(f.getName()));
      }
    });

    if (!searchIndex.isEmpty()) {
      var index = context.createIndex(unquotedName(getSearchIndexName(entity.getName()))).on(unquotedName(entity.getName()), searchIndex);
      indexes.add(index);
    }
  }

  /**
   * Adds one index, named by getIndexForeignKeyName, per relation whose field name matches an
   * entity field exactly. A relation with no such field gets no index.
   */
  private void createFkIndex(
    @NonNull final FlowyEntity entity,
    @NonNull final DSLContext context,
    @NonNull final ArrayList<CreateIndexIncludeStep> indexes
  ) {
    entity.getRelations().forEach(r -> {
      var field = entity.getFields().stream().filter(er -> er.getName().equals(r.getField())).findFirst();

      if (field.isPresent()) {
        var index = context.createIndex(getIndexForeignKeyName(entity.getName(), r.getField())).on(
          unquotedName(entity.getName()),
          unquotedName(r.getField())
        );
        indexes.add(index);
      }
    });
  }

  private List<Query> updateIndexesAndReferences(
    final FlowyEntity flowyEntity,
    final PersistenceEntity persistenceEntity,
    final DSLContext context,
    final Table<?> table,
    final boolean withExecution
  ) {
    var queries = new ArrayList<Query>();
    // Search index changes are queued before reference changes.
    queries.addAll(updateSearchIndex(flowyEntity, persistenceEntity, context, table));
    queries.addAll(updateForeignKeyIndexesAndReferences(persistenceEntity, context, withExecution));
    return queries;
  }

  /**
   * Rebuilds the search index when its column set no longer matches the searchable non-JSON fields
   * among the added, unchanged and changed fields. The existing index is found by exact name, and
   * the sets are compared by name, so reordering alone changes nothing. For example, an index on
   * name with email newly searchable is dropped and recreated on name and email. Without an index,
   * the creation path's index is reused as raw SQL.
   */
  private ArrayList<Query> updateSearchIndex(
    final FlowyEntity flowyEntity,
    final PersistenceEntity persistenceEntity,
    final DSLContext context,
    final Table<?> table
  ) {
    var tableIndexes = table.getIndexes();
    var searchIndexOptional = tableIndexes
      .stream()
      .filter(i -> getSearchIndexName(persistenceEntity.getName()).equals(i.getName()))
      .findFirst();

    var indexes = new ArrayList<Query>();
    if (searchIndexOptional.isPresent()) {
      var searchIndex = searchIndexOptional.get();
      Set<String> tableSearchIndexFields = searchIndex.getFields().stream().map(SortField::getName).collect(Collectors.toSet());
      var entitySearchIndexFields = new HashSet<String>();

      Stream.concat(persistenceEntity.getFields().getEntity().stream(), persistenceEntity.getFields().getCommon().stream())
        .filter(f -> !SearchType.NO.equals(f.getSearchType()) && !EntityDataType.JSON.equals(f.getDataType()))
        .forEach(f -> entitySearchIndexFields.add(f.getName()));
      persistenceEntity
        .getFields()
        .getDifferences()
        .stream()
        .filter(f -> !SearchType.NO.equals(f.entity().getSearchType()) && !EntityDataType.JSON.equals(f.entity().getDataType()))
        .forEach(f -> entitySearchIndexFields.add(f.entity().getName()));

      if (!tableSearchIndexFields.equals(entitySearchIndexFields)) {
        indexes.add(context.dropIndexIfExists(searchIndex.getQualifiedName().unquotedName()));
        // When no field is searchable any more, the index is only dropped.
        if (!entitySearchIndexFields.isEmpty()) {
          indexes.add(
            context.createIndex(unquotedName(searchIndex.getName()))
              .on(unquotedName(persistenceEntity.getName()), entitySearchIndexFields.stream().map(DSL::unquotedName).toList())
          );
        }
      }
    } else {
      var createdSearchIndexes = new ArrayList<CreateIndexIncludeStep>();
      createSearchIndexes(flowyEntity, context, createdSearchIndexes);
      createdSearchIndexes.forEach(i -> indexes.add(context.query(i.getSQL())));
    }
    return indexes;
  }

  /**
   * Adds a foreign key and an index for each new related field, and for each changed field whose
   * relation is new or points at another entity; removals were queued earlier by
   * dropForeignKeyIndexesAndReferences. The constraint names only the target table, so it refers
   * to that table's primary key and gets a name chosen by the database.
   */
  private List<Query> updateForeignKeyIndexesAndReferences(
    final PersistenceEntity entity,
    final DSLContext context,
    final boolean withExecution
  ) {
    var indexes = new ArrayList<Query>();
    entity
      .getFields()
      .getEntity()
      .stream()
      .filter(f -> f.getRelation() != null)
      .forEach(f -> {
        indexes.add(
          context
            .alterTable(unquotedName(entity.getName()))
            .add(foreignKey(unquotedName(f.getName())).references(unquotedName(f.getRelation().getEntityName())))
        );
        indexes.add(
          getCreateIndex(
            context,
            entity.getName(),
            f.getName(),
            f.getRelation().getEntityName(),
            f.getDataType(),
            withExecution
          )
        );
      });
    entity
      .getFields()
      .getDifferences()
      .stream()
      .filter(f -> f.entity().getRelation() != null || f.persistence().getRelation() != null)
      .forEach(f -> {
        if (f.entity().getRelation() != null && f.persistence().getRelation() != null) {
          if (!f.entity().getRelation().getEntityName().equals(f.persistence().getRelation().getEntityName())) {
            indexes.add(
              context
                .alterTable(unquotedName(entity.getName()))
                .add(foreignKey(unquotedName(f.entity().getName())).references(unquotedName(f.entity().getRelation().getEntityName())))
            );
            indexes.add(
              getCreateIndex(
                context,
                entity.getName(),
                f.entity().getName(),
                f.entity().getRelation().getEntityName(),
                f.entity().getDataType(),
                withExecution
              )
            );
          }
        } else if (f.entity().getRelation() != null) {
          indexes.add(
            context
              .alterTable(unquotedName(entity.getName()))
              .add(foreignKey(unquotedName(f.entity().getName())).references(unquotedName(f.entity().getRelation().getEntityName())))
          );
          indexes.add(
            getCreateIndex(
              context,
              entity.getName(),
              f.entity().getName(),
              f.entity().getRelation().getEntityName(),
              f.entity().getDataType(),
              withExecution
            )
          );
        }
      });
    return indexes;
  }

  /**
   * Removes the indexes and constraints of references that end. Table-only related columns lose
   * their index. Changed columns whose relation is removed or retargeted lose their index and
   * their constraint, which is dropped by the name read from the table.
   */
  private List<Query> dropForeignKeyIndexesAndReferences(final PersistenceEntity entity, final DSLContext context) {
    var indexes = new ArrayList<Query>();

    entity
      .getFields()
      .getPersistence()
      .stream()
      .filter(f -> f.getRelation() != null)
      .forEach(f -> indexes.add(context.dropIndexIfExists(getIndexForeignKeyName(entity.getName(), f.getName()))));

    entity
      .getFields()
      .getDifferences()
      .stream()
      .filter(f -> f.entity().getRelation() != null || f.persistence().getRelation() != null)
      .forEach(f -> {
        if (f.entity().getRelation() != null && f.persistence().getRelation() != null) {
          if (!f.entity().getRelation().getEntityName().equals(f.persistence().getRelation().getEntityName())) {
            // Table-side fields come from getTablePersistenceFields, whose relations getRelation
            // creates as PersistenceTableRelation carrying the constraint name needed here.
            indexes.add(
              context
                .alterTable(unquotedName(entity.getName()))
                .drop(constraint(unquotedName(((PersistenceTableRelation) f.persistence().getRelation()).getForeignKeyName())))
            );
            indexes.add(context.dropIndexIfExists(getIndexForeignKeyName(entity.getName(), f.entity().getName())));
          }
        } else if (f.persistence().getRelation() != null) {
          indexes.add(
            context
              .alterTable(unquotedName(entity.getName()))
              .drop(constraint(unquotedName(((PersistenceTableRelation) f.persistence().getRelation()).getForeignKeyName())))
          );
          indexes.add(context.dropIndexIfExists(getIndexForeignKeyName(entity.getName(), f.entity().getName())));
        }
      });
    return indexes;
  }

  /**
   * Builds the relation field's index, named by getIndexForeignKeyName. On execution, the
   * referenced table must exist first, and the field's type must equal that of the table's first
   * primary key column.
   */
  private CreateIndexIncludeStep getCreateIndex(
    final DSLContext context,
    final String entityName,
    final String fieldName,
    final String relationName,
    final EntityDataType dataType,
    final boolean withExecution
  ) {
    if (withExecution) {
      var relationTable = context.meta().getTables()
        .stream()
        .filter(t -> t.getName().equalsIgnoreCase(relationName))
        .findFirst()
        .orElseThrow(() -> getTableNotFoundException(relationName));

      var tablePrimaryKeyField = (TableField<?, ?>) relationTable.getPrimaryKey().getFields().stream().findFirst().orElseThrow();

      if (!dataType.equals(getPersistenceDataType(tablePrimaryKeyField.getType()))) {
        throw new HttpBadRequestException(
          "Fields %s and %s have different types in the table".formatted(fieldName, tablePrimaryKeyField.getQualifiedName().unquotedName())
        );
      }
    }

    return context.createIndex(getIndexForeignKeyName(entityName, fieldName)).on(unquotedName(entityName), unquotedName(fieldName));
  }

  /**
   * Opens a new JDBC connection through DriverManager from the credential's URL, username and
   * password; the caller owns it and must close it. Missing values and failed connects both become
   * bad requests, the latter without the SQLException's details.
   */
  @NonNull
  private Connection getConnection(final ProcessCredentialEntity credential) {
    var credentialValues = credentialsSecurity.getValues(credential, JdbcCredentialValues.class);
    if (credentialValues != null && credentialValues.getUrl() != null && credentialValues.getUsername() != null && credentialValues.getPassword() != null) {
      try {
        return DriverManager.getConnection(credentialValues.getUrl(), credentialValues.getUsername(), credentialValues.getPassword());
      } catch (SQLException e) {
        throw new HttpBadRequestException("Failed to connect to jdbc database");
      }
    }

    throw new HttpBadRequestException("Invalid credential, please correct");
  }

  /**
   * Checks relations against entity definitions only, before any connection. The relation field
   * must exist by exact name and share the type of the related entity's first primary key field;
   * for example, order.customer_id INTEGER against customer.id BIGINT is rejected.
   */
  private void validateRelations(final FlowyEntity entity) {
    entity
      .getRelations()
      .forEach(r -> {
          var parentField = entity.getFields()
            .stream()
            .filter(f -> f.getName().equals(r.getField()))
            .findFirst()
            .orElseThrow(() -> new HttpBadRequestException("Field for relation with name %s was not found".formatted(r.getField())));
          var relationField = r
            .getRelation()
            .getFields()
            .stream()
            .filter(FlowyEntityField::isPrimaryKey)
            .findFirst()
            .orElseThrow(() -> new HttpBadRequestException("Primary relation field was not found"));

          if (!parentField.getDataType().equals(relationField.getDataType())) {
            throw new HttpBadRequestException(
              "Fields %s.%s and %s.%s have different types".formatted(
                entity.getName(),
                parentField.getName(),
                r.getRelation().getName(),
                relationField.getName()
              )
            );
          }
        }
      );
  }

  /**
   * Search indexes are recognized by this suffix in getTablePersistenceFields and by the full name
   * in updateSearchIndex.
   */
  private String getSearchIndexName(final String entityName) {
    return entityName + "_search_index";
  }

  /**
   * For INTEGER the upper bound is (float) Integer.MAX_VALUE, which rounds to 2147483648. For
   * anything else it is Float.MAX_VALUE. Values at or above the bound count, and those below the
   * matching lower bound.
   */
  private static Condition outOfRange(final String fieldName, final EntityDataType fieldType) {
    // fieldName goes in as plain SQL. For a FLOAT target, a stored 1e39 lies above
    // Float.MAX_VALUE, about 3.4e38, and counts as out of range.
    final var isInteger = fieldType.equals(EntityDataType.INTEGER);
    return field(fieldName).ge(isInteger ? (float) Integer.MAX_VALUE : Float.MAX_VALUE)
      .or(field(fieldName).lt(isInteger ? (float) Integer.MIN_VALUE : -Float.MAX_VALUE));
  }

  /**
   * For example, entity orders and field customer_id give orders_customer_id_fk. The create, drop
   * and update paths all build the index name through this method.
   */
  private Name getIndexForeignKeyName(final String entityName, final String relationFieldName) {
    return unquotedName(entityName + "_" + relationFieldName + "_fk");
  }

  /**
   * getTableVersion accepts exactly this form, so the prefix must stay in step with it.
   */
  private String getVersionComment(final int version) {
    return "Version: " + version;
  }

  /**
   * Shared by the create, update and index paths for a table missing from the live schema.
   */
  private HttpBadRequestException getTableNotFoundException(final String tableName) {
    return new HttpBadRequestException("Table %s does not exist".formatted(tableName));
  }
}

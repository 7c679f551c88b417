/*
 * Maps Flowy entity definitions onto MongoDB collections, each public operation resolving a
 * credential and opening its own connection in a try-with-resources block. A collection's field
 * list and types live in a $jsonSchema validator built by prepareCollectionOptions. Default
 * values, relations and the version live in a separate metadata collection, and search and unique
 * settings are encoded in index names. Reading a collection back through getSchema and
 * getCollectionFields reverses those three encodings so fieldsComparator can diff stored fields
 * against the entity. Operations either only build mongo shell statements (preview) or also apply
 * them (execution), and most entry points turn a MongoException into a bad-request error.
 */
package at.lorrorix.flowy.admin.features.entity.persistance;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.models.EntityPersistenceResult;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceEntity;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFields;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceFlowyEntityFieldWithName;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceInfo;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceRelation;
import at.lorrorix.flowy.admin.features.entity.models.PersistenceVersion;
import at.lorrorix.flowy.admin.features.entity.requests.EntityFromPersistenceRequest;
import at.lorrorix.flowy.admin.features.entity.requests.EntityRequest;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.components.MongoClientManager;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.RelationType;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.models.MongoDatabaseAndClient;
import at.lorrorix.flowy.core.models.credentials.values.MongodbCredentialValues;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.ValidationOptions;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose constructor, generated by Lombok for the final fields, receives the five
 * collaborators; no mutable state is kept, so each call works only through its own connection.
 */
@Component
@RequiredArgsConstructor
public final class MongodbPersistence implements EntityPersistence {

    /**
     * Holds one document per entity, found by "name", with "version" and a "fields" subdocument of
     * default values and relations; delete removes it together with the collection.
     */
    private static final String METADATA_COLLECTION_NAME = "flowy_metadata";
    /**
     * Generic message used when a MongoException surfaces; the driver's own detail is not passed
     * on to the caller.
     */
    private static final String FAILED_CONNECT_MESSAGE = "Failed to connect to mongodb database";
    private static final String NOT_IMPLEMENTED_MESSAGE = "Not implemented";

    /**
     * Serializes Documents, validators and the rename or unset maps into the shell statements
     * returned to callers, and turns stored object defaults back into plain Java values.
     */
    private final ObjectMapper objectMapper;
    private final MongoClientManager mongoClientManager;
    private final CredentialsSecurity credentialsSecurity;
    /**
     * Diffs the entity's fields against those read back from a collection, producing the entity,
     * persistence and differences lists that the update steps inspect.
     */
    private final FieldsComparator fieldsComparator;
    /**
     * Resolves the stored credential an entity points to, which decides the server and database
     * every operation uses.
     */
    private final EntityFinder entityFinder;

    @Override
    @SneakyThrows
    public EntityPersistenceResult validate(final FlowyEntity entity) {
        // Dry run, since withExecution is false: nothing is created or inserted. When the
        // collection already exists, the result also compares its stored fields with the entity;
        // otherwise every entity field is listed as new. The statements show the collection,
        // metadata and index commands generate would run.
        try (final var connection = getConnection(getCredentialValues(entityFinder.getCredential(entity)))) {

            final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());

            final var isExist = isExistCollection(mongoDB, entity.getName());
            final var createCollectionOptions = prepareCollectionOptions(entity);

            return createPersistenceResult(
                entity,
                mongoDB,
                isExist,
                false,
                createCollectionOptions.getValidationOptions().getValidator());
        } catch (final MongoException exception){
            // Checked exceptions from getConnection are not caught here; @SneakyThrows lets them
            // propagate undeclared.
            throw new HttpBadRequestException(FAILED_CONNECT_MESSAGE);
        }
    }

    @Override
    @SneakyThrows
    public EntityPersistenceResult generate(final FlowyEntity entity) {
        try (final var connection = getConnection(getCredentialValues(entityFinder.getCredential(entity)))) {

        final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());

        final var isExist = isExistCollection(mongoDB, entity.getName());
        final var createCollectionOptions = prepareCollectionOptions(entity);

        if (!isExist) {
            // Created before createPersistenceResult so the $jsonSchema validator is attached at
            // creation, ahead of the index builds and metadata insert that call performs in
            // execution mode.
            mongoDB.createCollection(entity.getName(), createCollectionOptions);
        }

        // Execution happens only for a new collection; for an existing one the result is built in
        // preview mode and compares stored fields with the entity instead.
        final var persistence = createPersistenceResult(
            entity,
            mongoDB,
            isExist,
            !isExist,
            createCollectionOptions.getValidationOptions().getValidator());

        if (isExist) {
            // The error carries the comparison result, so the caller can see how the existing
            // collection differs from the entity.
            throw new HttpBadRequestException("Collection %s already exists".formatted(entity.getName()), persistence);
        }

        return persistence;
    } catch (final MongoException exception){
        throw new HttpBadRequestException(FAILED_CONNECT_MESSAGE);
    }
    }

    @Override
    @SneakyThrows
    public EntityPersistenceResult validateUpdate(final @NonNull FlowyEntity entity) {
        // Preview of an update: every check runs and the statements are collected, but nothing is
        // written.
        return updatePersistence(entity, false);
    }

    @Override
    @SneakyThrows
    public EntityPersistenceResult executeUpdate(final @NonNull FlowyEntity entity) {
        // Applies the update; the statements returned are the same ones a preview of the same
        // entity lists.
        return updatePersistence(entity, true);
    }

    @SneakyThrows
    private EntityPersistenceResult updatePersistence(final @NonNull FlowyEntity entity, final boolean withExecution) {
        try (final var connection = getConnection(getCredentialValues(entityFinder.getCredential(entity)))) {

            final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());

            final var isExist = isExistCollection(mongoDB, entity.getName());
            if (!isExist) {
                throw new HttpBadRequestException("Collection '%s' does not exist".formatted(entity.getName()));
            }

            final var persistenceResult = new EntityPersistenceResult();
            final var persistenceEntity = new PersistenceEntity();
            persistenceEntity.setName(entity.getName());

            final var oldSchemaValidation = getSchema(mongoDB, entity.getName());
            // Only a collection with a $jsonSchema validator can be read back, because the
            // validator's properties are the list of stored field names.
            if (oldSchemaValidation == null) {
                throw new HttpBadRequestException("Collection '%s' was not generated by the Flowy application and cannot be analyzed.".formatted(entity.getName()));
            }
            final var oldMetadata = getMetadata(entity.getName(), mongoDB);

            // Null when no metadata document exists, which also disables the version comparison in
            // updateMetadata.
            final var oldVersion = oldMetadata == null ? null : oldMetadata.getInteger("version");
            persistenceEntity.setVersion(new PersistenceVersion(entity.getVersion(), oldVersion));

            final var mongoCollection = mongoDB.getCollection(entity.getName());

            // The diff is taken before any write, so every later step works from the collection's
            // state at the start of this call.
            final var entityFields = getCollectionFields(mongoCollection, oldSchemaValidation, oldMetadata);
            final var flowyFields = getEntityFields(entity);

            persistenceEntity.setFields(fieldsComparator.compareFields(flowyFields, entityFields));

            // Unique columns are checked before anything changes, so a failing index rebuild
            // leaves the schema, metadata and indexes as they were.
            if (withExecution && isIndexesChanged(persistenceEntity)) {
                for (final var f : entity.getFields()) {
                    if (f.isUnique() && columnHasDuplicates(mongoCollection, f.getName())) {
                        throw new HttpBadRequestException("Could not create unique index, column '%s' has duplicates.".formatted(f.getName()));
                    }
                }
            }

            // update schema
            updateSchema(entity, withExecution, persistenceEntity, mongoCollection, persistenceResult, mongoDB);

            // update metadata
            updateMetadata(entity, withExecution, oldVersion, persistenceEntity, persistenceResult, mongoDB);

            // update indexes
            updateIndexes(entity, withExecution, persistenceEntity, mongoCollection, persistenceResult);

            // update fields names
            updateNames(entity, withExecution, entityFields, mongoCollection, persistenceResult);

            // Fields still in the stored schema but matching neither the name nor the oldName of
            // any entity field are unset from every document.
            dropColumns(entity, withExecution, entityFields, flowyFields, mongoCollection, persistenceResult);

            if (withExecution) {
                // reset oldName
                entity.getFields().forEach(f -> f.setOldName(null));
            }

            persistenceResult.getEntities().add(persistenceEntity);

            return persistenceResult;
        } catch (final MongoException exception){
            throw new HttpBadRequestException(FAILED_CONNECT_MESSAGE);
        }
    }

    @Override
    @SneakyThrows
    public List<String> delete(final FlowyEntity entity) {
        try (final var connection = getConnection(getCredentialValues(entityFinder.getCredential(entity)))) {

            final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());

            final var isCollectionExist = isExistCollection(mongoDB, entity.getName());
            // Unlike getPersistenceInfo, a missing collection is an error here.
            if (!isCollectionExist){
                throw new HttpBadRequestException("Collection %s not found".formatted(entity.getName()));
            }
            // The collection is dropped first, then its metadata; the returned list holds only the
            // drop statement, not the metadata deletion.
            mongoDB.getCollection(entity.getName()).drop();
            mongoDB.getCollection(METADATA_COLLECTION_NAME).deleteMany(Filters.eq("name", entity.getName()));
            return List.of("db.%s.drop();".formatted(entity.getName()));
        } catch (final MongoException exception){
            throw new HttpBadRequestException(FAILED_CONNECT_MESSAGE);
        }
    }

    @Override
    public ProcessCredentialType getType() {
        // Reports MONGODB as the credential type this implementation handles.
        return ProcessCredentialType.MONGODB;
    }

    @Override
            public PersistenceEntity getPersistenceEntity(final String persistenceName, final ProcessCredentialEntity credential, final long userId) {
        // Every call throws, whatever the arguments.
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
            public EntityRequest getEntityRequest(final EntityFromPersistenceRequest request, final ProcessCredentialEntity credential) {
        throw new IllegalArgumentException(NOT_IMPLEMENTED_MESSAGE);
    }

    @Override
    @SneakyThrows
    public PersistenceInfo getPersistenceInfo(final ProcessCredentialEntity credential, final String tableName) {

        // Answers whether the collection exists and whether it holds any document; a
        // MongoException reports it as missing and empty instead of failing.
        try (final var connection = getConnection(getCredentialValues(credential))) {

            final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());

            final var isCollectionExist = isExistCollection(mongoDB, tableName);
            if (!isCollectionExist){
                return new PersistenceInfo(false, false);
            }

            final var count = mongoDB.getCollection(tableName).countDocuments();
            return new PersistenceInfo(true, count > 0);

        } catch (final MongoException exception){
            return new PersistenceInfo(false, false);
        }
    }

    @Override
    @SneakyThrows
    public boolean existMoreThanRange(
            final @NonNull ProcessCredentialEntity credential,
            final @NonNull String entityName,
            final @NonNull String fieldName,
            final @NonNull EntityDataType fieldType) {

        // Returns true as soon as one document holds a value outside the target range; any
        // fieldType other than INTEGER is checked against the FLOAT bounds.
        try (final var connection = getConnection(getCredentialValues(credential))) {

            final var mongoDB = connection.getMongoClient().getDatabase(connection.getDatabase());
            final var collection = mongoDB.getCollection(entityName);

            // Same thresholds as in validateUpdateDataTypes. Unlike the other entry points, a
            // MongoException here is not turned into a bad-request error.
            final var existMoreThanRange = collection.find(outOfRange(fieldName, fieldType)).first();
            return existMoreThanRange != null;
        }
    }

    private void updateSchema(
            final @NonNull FlowyEntity entity,
            final boolean withExecution,
            final @NonNull PersistenceEntity persistenceEntity,
            final @NonNull MongoCollection<Document> collection,
            final @NonNull EntityPersistenceResult persistenceResult,
            final @NonNull MongoDatabase mongoDB) {

        // The validator is rewritten only when the entity or persistence list is non-empty, or a
        // pair changes type, required flag or name. A change to search, unique, relation or
        // default alone leaves it untouched, and a case-only rename does not trigger collMod
        // because names compare ignoring case.
        if (persistenceEntity.getFields().getEntity().isEmpty()
         && persistenceEntity.getFields().getPersistence().isEmpty()
         && persistenceEntity.getFields().getDifferences().stream().noneMatch(d ->
                !d.entity().getDataType().equals(d.persistence().getDataType())
             || d.entity().isRequired() != d.persistence().isRequired()
             || !d.entity().getName().equalsIgnoreCase(d.persistence().getName())
        )) {
            return;
        }

        // validate for changing dataType
        validateUpdateDataTypes(persistenceEntity, collection);

        // update validator
        final var createCollectionOptions = prepareCollectionOptions(entity);
        // collMod replaces the whole validator with one rebuilt from the entity rather than
        // patching single properties; it does not rewrite existing documents.
        final Document command = new Document("collMod", entity.getName())
                .append("validator", createCollectionOptions.getValidationOptions().getValidator());
        if (withExecution) {
            // The type and range checks run before this, so a refused change throws before
            // anything is sent.
            mongoDB.runCommand(command);
        }

        // Recorded in preview and execution alike.
        persistenceResult.getStatements().add("db.runCommand(%s);".formatted(command.toJson()));

    }

    private void validateUpdateDataTypes(
            final @NonNull PersistenceEntity persistenceEntity,
            final @NonNull MongoCollection<Document> collection) {

        // Every pair is checked, including ones whose type did not change, for which all flags
        // stay false. Allowed moves: VARCHAR only to VARCHAR; JSON to VARCHAR or JSON; BOOLEAN to
        // VARCHAR or BOOLEAN; TIMESTAMP to VARCHAR or TIMESTAMP; a numeric type to anything but
        // BOOLEAN, JSON or TIMESTAMP. So BOOLEAN to INTEGER throws, while INTEGER to VARCHAR
        // passes.
        persistenceEntity.getFields().getDifferences().forEach(field -> {
            final var invalidVarchar = EntityDataType.VARCHAR.equals(field.persistence().getDataType())
                                    && !EntityDataType.VARCHAR.equals(field.entity().getDataType());
            final var invalidJson = EntityDataType.JSON.equals(field.persistence().getDataType())
                                    && !Set.of(EntityDataType.VARCHAR, EntityDataType.JSON).contains(field.entity().getDataType());
            final var invalidBoolean = EntityDataType.BOOLEAN.equals(field.persistence().getDataType())
                                    && !Set.of(EntityDataType.VARCHAR, EntityDataType.BOOLEAN).contains(field.entity().getDataType());
            final var invalidNumber = Set.of(EntityDataType.BIGINT, EntityDataType.INTEGER, EntityDataType.DOUBLE, EntityDataType.FLOAT).contains(field.persistence().getDataType())
                                    && Set.of(EntityDataType.BOOLEAN, EntityDataType.JSON, EntityDataType.TIMESTAMP).contains(field.entity().getDataType());
            final var invalidTimestamp = EntityDataType.TIMESTAMP.equals(field.persistence().getDataType())
                                    && !Set.of(EntityDataType.VARCHAR, EntityDataType.TIMESTAMP).contains(field.entity().getDataType());

            if (invalidVarchar || invalidJson || invalidBoolean || invalidNumber || invalidTimestamp) {
                throw new HttpBadRequestException("Field '%s' can't be updated from '%s' type to '%s' type.".formatted(
                        field.entity().getName(),
                        field.persistence().getDataType(),
                        field.entity().getDataType()
                ));
            }

            // Narrowing BIGINT or DOUBLE to INTEGER or FLOAT is refused if any document holds a
            // value at or above the target maximum or below the target minimum. The maximum is
            // 2147483647 for INTEGER or Float.MAX_VALUE for FLOAT. The query uses the stored (old)
            // field name.
            if (Set.of(EntityDataType.BIGINT, EntityDataType.DOUBLE).contains(field.persistence().getDataType())
             && Set.of(EntityDataType.INTEGER, EntityDataType.FLOAT).contains(field.entity().getDataType())) {

                // The first matching document is enough to refuse; a BIGINT value 3000000000 stops
                // a change to INTEGER because it is above 2147483647.
                final var existMoreThanRange = collection.find(outOfRange(field.persistence().getName(), field.entity().getDataType())).first();

                if (existMoreThanRange != null) {
                    throw new HttpBadRequestException("Column '%s' can't change the type to '%s', it has values out of range.".formatted(
                            field.persistence().getName(),
                            field.entity().getDataType()
                    ));
                }

            }
        });

    }

    private void updateMetadata(
            final @NonNull FlowyEntity entity,
            final boolean withExecution,
            final Integer oldVersion,
            final @NonNull PersistenceEntity persistenceEntity,
            final @NonNull EntityPersistenceResult persistenceResult,
            final @NonNull MongoDatabase mongoDB) {
        // A relation on any field in the entity or persistence list forces a rewrite, so stored
        // relations keep matching the entity.
        final var isHasEntityRelation = persistenceEntity.getFields().getEntity().stream().anyMatch(e -> e.getRelation() != null);
        final var isHasPersistenceRelation = persistenceEntity.getFields().getPersistence().stream().anyMatch(p -> p.getRelation() != null);
        // Since the second operand only counts when relations are equal, this is true for any pair
        // whose relation differs or whose name differs ignoring case; a renamed field needs its
        // metadata key moved, because entries are keyed by field name.
        final var isHasDifferencesRelation = persistenceEntity.getFields().getDifferences().stream().anyMatch(d -> !Objects.equals(d.entity().getRelation(), d.persistence().getRelation()) || !d.entity().getName().equalsIgnoreCase(d.persistence().getName()) && Objects.equals(d.entity().getRelation(), d.persistence().getRelation()));

        // A version change is noticed only when a metadata document existed, since oldVersion is
        // null otherwise.
        if ((oldVersion != null && entity.getVersion() != oldVersion) || isHasEntityRelation || isHasPersistenceRelation || isHasDifferencesRelation) {
            final var newMetadata = updateMetadata(mongoDB, entity, withExecution);
            persistenceResult.getStatements().add(newMetadata);
        }
    }

    private void updateIndexes(
            final @NonNull FlowyEntity entity,
            final boolean withExecution,
            final @NonNull PersistenceEntity persistenceEntity,
            final @NonNull MongoCollection<Document> collection,
            final @NonNull EntityPersistenceResult persistenceResult) {
        if (isIndexesChanged(persistenceEntity)) {

            final List<String> statements;
            if (withExecution) {
                // Every index is dropped and rebuilt from the entity, so changing one field's
                // search or unique setting recreates all of them; dropIndexes keeps only the
                // mandatory _id index.
                collection.dropIndexes();
                statements = createIndexes(entity, collection, true);
            } else {
                // Preview passes no collection; createIndexes then only formats statements and
                // never touches it.
                statements = createIndexes(entity, null, false);
            }

            // The drop statement is listed before the create statements in both modes, the order
            // execution uses.
            persistenceResult.getStatements().add("db.%s.dropIndexes();".formatted(entity.getName()));
            persistenceResult.getStatements().addAll(statements);
        }
    }

    /**
     * Matches values at or above the maximum of the target type, or below its minimum.
     */
    private static Bson outOfRange(final @NonNull String fieldName, final @NonNull EntityDataType fieldType) {
        // Any type other than INTEGER uses the FLOAT bounds, whose minimum is -Float.MAX_VALUE,
        // not Float.MIN_VALUE, which is the smallest positive float.
        final var isInteger = fieldType.equals(EntityDataType.INTEGER);
        return Filters.or(
                Filters.gte(fieldName, isInteger ? Integer.MAX_VALUE : Float.MAX_VALUE),
                Filters.lt(fieldName, isInteger ? Integer.MIN_VALUE : -Float.MAX_VALUE));
    }

    private boolean isIndexesChanged(final @NonNull PersistenceEntity persistenceEntity) {
        // True when a field in the entity or persistence list is unique or searchable, or a pair
        // changes its unique flag or search type; type, relation and name changes alone do not
        // rebuild indexes.
        return persistenceEntity.getFields().getEntity().stream().anyMatch(e -> e.isUnique() || !SearchType.NO.equals(e.getSearchType()))
            || persistenceEntity.getFields().getPersistence().stream().anyMatch(p -> p.isUnique() || !SearchType.NO.equals(p.getSearchType()))
            || persistenceEntity.getFields().getDifferences().stream().anyMatch(d -> d.entity().isUnique() != d.persistence().isUnique() || !d.entity().getSearchType().equals(d.persistence().getSearchType()));
    }

    @SneakyThrows
    private void updateNames(
            final @NonNull FlowyEntity entity,
            final boolean withExecution,
            final @NonNull List<PersistenceFlowyEntityFieldWithName> entityFields,
            final @NonNull MongoCollection<Document> collection,
            final @NonNull EntityPersistenceResult persistenceResult) {

        // A rename is issued only when oldName differs from name ignoring case and still exists
        // among the stored fields; oldName "title" with name "heading" yields {"title":"heading"}
        // when the schema lists "title". Two fields sharing one oldName make Collectors.toMap
        // throw IllegalStateException.
        final var updateNames = entity.getFields().stream()
                .filter(f -> f.getOldName() != null
                        && !f.getName().equalsIgnoreCase(f.getOldName())
                        && entityFields.stream().anyMatch(c -> c.getName().equalsIgnoreCase(f.getOldName())))
                .collect(Collectors.toMap(FlowyEntityField::getOldName, FlowyEntityField::getName));
        if (!updateNames.isEmpty()) {

            persistenceResult.getStatements().add("db.%s.updateMany({}, {$rename: %s});".formatted(
                            entity.getName(),
                            objectMapper.writeValueAsString(updateNames)));

            if (withExecution) {
                // One updateMany with an empty filter renames the key in every document; $rename
                // leaves documents lacking the old key unchanged.
                collection.updateMany(
                        new Document(),
                        Updates.combine(
                                updateNames.entrySet().stream().map(entry ->
                                        Updates.rename(entry.getKey(), entry.getValue())
                                ).toList()
                        ));
            }
        }
    }

    @SneakyThrows
    private void dropColumns(
            final @NonNull FlowyEntity entity,
            final boolean withExecution,
            final @NonNull List<PersistenceFlowyEntityFieldWithName> entityFields,
            final @NonNull List<PersistenceFlowyEntityFieldWithName> flowyFields,
            final @NonNull MongoCollection<Document> collection,
            final @NonNull EntityPersistenceResult persistenceResult) {

        // Matching is case-insensitive against both name and oldName, so a field being renamed in
        // this same update is kept. Values are empty strings because $unset ignores them; a stored
        // "legacy" field absent from the entity yields {$unset: {"legacy": ""}}.
        final var fieldsForDelete = entityFields.stream().filter(f ->
                        flowyFields.stream().noneMatch(ef -> ef.getName().equalsIgnoreCase(f.getName())
                                                          || ef.getOldName() != null && ef.getOldName().equalsIgnoreCase(f.getName()))
                )
                .collect(Collectors.toMap(PersistenceFlowyEntityFieldWithName::getName, f -> ""));

        if (!fieldsForDelete.isEmpty()) {
            persistenceResult.getStatements().add("db.%s.updateMany({}, {$unset: %s});".formatted(
                    entity.getName(),
                    objectMapper.writeValueAsString(fieldsForDelete)));

            if (withExecution) {
                // The removed keys come from the schema read before any write, and this runs after
                // updateNames.
                collection.updateMany(
                        new Document(),
                        Updates.combine(fieldsForDelete.keySet().stream().map(Updates::unset).toList())
                );
            }

        }
    }

    private CreateCollectionOptions prepareCollectionOptions(final FlowyEntity entity) {
        final var schema = new Document();
        schema.put("bsonType", "object");

        final var requiredFields = new ArrayList<String>();
        final var properties = new Document();

        // The validator is built from the entity alone: one bsonType per field, and a field that
        // is the source of a relation is typed objectId whatever its data type. A required VARCHAR
        // "name" and an optional relation field "owner" give properties {name: string, owner:
        // objectId} with required [name].
        entity.getFields().forEach(f -> {
            final var type = entity.getRelations().stream().anyMatch(r -> r.getField().equalsIgnoreCase(f.getName()))
                    ? "objectId"
                    : getMongoTypeName(f.getDataType());
            properties.put(f.getName(), new Document("bsonType", type));

            if (f.isRequired()) {
                requiredFields.add(f.getName());
            }
        });

        // The required key is left out rather than written empty; getCollectionFields treats a
        // missing list as nothing required.
        if (!requiredFields.isEmpty()) {
            schema.put("required", requiredFields);
        }
        schema.put("properties", properties);

        final var validationOptions = new ValidationOptions().validator(new Document("$jsonSchema", schema));
        return new CreateCollectionOptions().validationOptions(validationOptions);

    }

    private EntityPersistenceResult createPersistenceResult(
            final FlowyEntity entity,
            final MongoDatabase mongoDB,
            final boolean analyzePersistence,
            final boolean withExecution,
            final Bson validator) {
        // analyzePersistence decides whether the result compares the stored schema with the
        // entity, and withExecution whether indexes and metadata are written; the statements are
        // produced either way.
        final List<String> indexes;
        final String metadata;
        final var mongoCollection = mongoDB.getCollection(entity.getName());

        if (withExecution) {
            indexes = createIndexes(entity, mongoCollection, true);
        } else {
            indexes = createIndexes(entity, null, false);
        }

        // In execution the metadata insert follows the index builds, so a duplicate-value failure
        // in createIndexes leaves no metadata document behind.
        metadata = createMetadata(mongoDB, entity, withExecution);

        final var entityPersistenceResult = createPersistenceResult(
                entity.getName(),
                indexes,
                validator,
                metadata);
        entityPersistenceResult.getEntities().add(createPersistenceEntity(entity, mongoCollection, analyzePersistence, mongoDB));
        return entityPersistenceResult;
    }

    @SneakyThrows
    private String createMetadata(final MongoDatabase mongoDB, final FlowyEntity entity, final boolean withExecution) {
        final var request = getMetadataRequest(entity);

        final var queryMetadata = "db.%s.insertOne(%s);".formatted(METADATA_COLLECTION_NAME, objectMapper.writeValueAsString(request));

        // Inserted without checking for an existing document; generate only executes this for a
        // collection it has just created.
        if (withExecution) {
            mongoDB.getCollection(METADATA_COLLECTION_NAME).insertOne(request);
        }

        return queryMetadata;
    }

    @SneakyThrows
    private String updateMetadata(final MongoDatabase mongoDB, final FlowyEntity entity, final boolean withExecution) {

        final var filter = new Document();
        filter.put("name", entity.getName());

        final var request = getMetadataRequest(entity);

        final var queryMetadata = "db.%s.updateOne(%s, {$set: %s});".formatted(METADATA_COLLECTION_NAME, filter.toJson(), objectMapper.writeValueAsString(request));

        if (withExecution) {
            // $set replaces name, version and the whole fields subdocument with values rebuilt
            // from the entity, so a field that lost its default and relation drops out of the
            // metadata.
            mongoDB.getCollection(METADATA_COLLECTION_NAME).updateOne(filter, new Document("$set", request));
        }

        return queryMetadata;
    }

    private @NonNull Document getMetadataRequest(final @NonNull FlowyEntity entity) {
        final var request = new Document();
        request.put("name", entity.getName());
        request.put("version", entity.getVersion());
        final var fields = new Document();
        entity.getFields().forEach(f -> {
            final var relation = entity.getRelations().stream()
                    .filter(r -> r.getField().equalsIgnoreCase(f.getName()))
                    .findFirst();
            // Only fields with a default value or a relation get an entry; the fields subdocument
            // is stored even when empty, which getCollectionFields relies on when reading it back.
            if (f.getDefaultValue() != null || relation.isPresent()) {
                final var field = new Document();
                if (f.getDefaultValue() != null) {
                    // Converted by data type before storing; a BIGINT default "42" is stored as
                    // the long 42.
                    field.put("defaultValue", getDefaultValue(f.getDataType(), f.getDefaultValue()));
                }
                // When read back, the stored type is passed to RelationType.valueOf.
                relation.ifPresent(flowyRelationEntity -> field.put("relation", new Document(Map.of(
                        "name", flowyRelationEntity.getRelation().getName(),
                        "type", flowyRelationEntity.getType()
                ))));
                fields.put(f.getName(), field);
            }
        });
        request.put("fields", fields);
        return request;
    }

    private List<String> createIndexes(final FlowyEntity entity, final MongoCollection<?> mongoCollection, final boolean withExecution) {
        final var queries = new ArrayList<String>();
        final List<Bson> indexes = new ArrayList<>();
        final StringBuilder searchIndexName = new StringBuilder("search");
        final StringBuilder searchIndex = new StringBuilder();

        entity.getFields().forEach(f -> {
            // Each unique field gets its own unique ascending index named from search type and
            // field; a unique "Email" with REQUIRED search gets "search_required_email". A unique
            // field never joins the compound search index.
            if (f.isUnique()){
                final var indexName = "search_" + getIndexName(f);
                if (withExecution) {
                    // Checked per field so the error names the column; only done when a collection
                    // is supplied.
                    final var hasDuplicates = columnHasDuplicates(mongoCollection, f.getName());
                    if (hasDuplicates){
                        throw new HttpBadRequestException("Could not create unique index, column '%s' has duplicates.".formatted(f.getName()));
                    }

                    final var indexOptions = new IndexOptions().unique(true).name(indexName);
                    mongoCollection.createIndex(Indexes.ascending(f.getName()), indexOptions);
                }
                queries.add("db.%s.createIndex({\"%s\": 1}, {unique: true, name: \"%s\"});".formatted(entity.getName(), f.getName(), indexName));
            } else if (!SearchType.NO.equals(f.getSearchType())) {
                if (withExecution) {
                    indexes.add(Indexes.ascending(f.getName()));
                }
                searchIndex.append("""
                        "%s": 1, \
                        """.formatted(f.getName()));
                // searchIndexName starts as "search", so each part is preceded by an underscore;
                // REQUIRED "title" and OPTIONAL "body" give "search_required_title_optional_body".
                if (!searchIndexName.isEmpty()) {
                    searchIndexName.append("_");
                }
                searchIndexName.append(getIndexName(f));
            }
        });

        // Skipped when no non-unique field is searchable, so no empty compound index is created.
        if (!searchIndex.isEmpty()) {
            if (withExecution) {
                final var indexOptions = new IndexOptions().name(searchIndexName.toString());
                mongoCollection.createIndex(Indexes.compoundIndex(indexes), indexOptions);
            }

            // The trailing ", " left by the text block is trimmed; the two fields above give
            // {"title": 1, "body": 1}.
            queries.add("db.%s.createIndex({%s}, {name: \"%s\"});".formatted(
                    entity.getName(),
                    searchIndex.delete(searchIndex.length() - 2, searchIndex.length()),
                    searchIndexName));
        }
        return queries;
    }

    private boolean columnHasDuplicates(final @NonNull MongoCollection<?> collection, final @NonNull String name) {

        // Groups documents by the field's value and looks for any group larger than one; documents
        // lacking the field share a null group, so two such documents count as duplicates. Only
        // the first result matters, and the cursor is closed by try-with-resources.
        try (final var iterator = collection.aggregate(
                List.of(
                        Aggregates.group("$" + name, Accumulators.sum("count", 1)),
                        Aggregates.match(Filters.gt("count", 1))
                ))
                .iterator()) {
            return iterator.hasNext();
        }
    }

    @NonNull
    private String getIndexName(final FlowyEntityField field) {
        // Must stay in step with getSearchType, which looks for "required_" or "optional_"
        // followed by the lower-cased field name inside index names.
        return field.getSearchType().toString().toLowerCase() + "_" + field.getName().toLowerCase();
    }

    @SneakyThrows
    private EntityPersistenceResult createPersistenceResult(final String collectionName, final List<String> indexes, final Bson validator, final String metadata) {
        final var entityPersistenceResult = new EntityPersistenceResult();

        // Statements are listed as collection creation, metadata insert, then index creation.
        entityPersistenceResult.getStatements().add("db.createCollection(\"%s\", {\"validator\":%s});".formatted(
                                collectionName,
                objectMapper.writeValueAsString(validator)));
        entityPersistenceResult.getStatements().add(metadata);
        entityPersistenceResult.getStatements().addAll(indexes);

        return entityPersistenceResult;
    }

    private PersistenceEntity createPersistenceEntity(
            final FlowyEntity entity,
            final MongoCollection<Document> collection,
            final boolean analyzePersistence,
            final MongoDatabase mongoDB) {
        final var persistenceEntity = new PersistenceEntity();
        persistenceEntity.setName(entity.getName());

        // Without analysis every entity field goes on the entity side and the stored version stays
        // null, as for a collection that does not exist yet.
        if (analyzePersistence) {
            final var schemaValidation = getSchema(mongoDB, entity.getName());
            if (schemaValidation == null) {
                // Reached when an existing collection has no $jsonSchema validator.
                throw new HttpBadRequestException("Schema wasn't create.");
            }
            final var metadata = getMetadata(entity.getName(), mongoDB);

            persistenceEntity.setVersion(new PersistenceVersion(entity.getVersion(), metadata != null ? metadata.getInteger("version") : null));

            final var entityFields = getCollectionFields(collection, schemaValidation, metadata);
            final var flowyFields = getEntityFields(entity);

            persistenceEntity.setFields(fieldsComparator.compareFields(flowyFields, entityFields));
        } else {
            persistenceEntity.setVersion(new PersistenceVersion(entity.getVersion(), null));

            final var fields = new PersistenceFields();
            fields.getEntity().addAll(getEntityFields(entity));
            persistenceEntity.setFields(fields);
        }
        return persistenceEntity;
    }

    private @Nullable Document getMetadata(final @NonNull String persistenceName, final @NonNull MongoDatabase mongoDB) {
        return mongoDB.getCollection(METADATA_COLLECTION_NAME)
                .find(new Document("name", persistenceName))
                .first();
    }

    private List<PersistenceFlowyEntityFieldWithName> getEntityFields(final FlowyEntity entity) {
        final var result = new ArrayList<PersistenceFlowyEntityFieldWithName>();

        entity.getFields().forEach(f -> {
            // The first relation whose source field matches ignoring case is used; defaults are
            // converted by data type, as getMetadataRequest stores them.
            final var relation = entity.getRelations().stream()
                    .filter(r -> r.getField().equalsIgnoreCase(f.getName()))
                    .findFirst();
            result.add(new PersistenceFlowyEntityFieldWithName(
                    f.getDataType(),
                    f.isRequired(),
                    f.getSearchType(),
                    f.isUnique(),
                    f.isPrimaryKey(),
                    relation.map(fre -> new PersistenceRelation(fre.getRelation().getName(), fre.getType())).orElse(null),
                    f.getName(),
                    f.getOldName(),
                    f.getDefaultValue() == null ? null : getDefaultValue(f.getDataType(), f.getDefaultValue()),
                    f.isSortable()));
        });

        return result;
    }

    private List<PersistenceFlowyEntityFieldWithName> getCollectionFields(
            final MongoCollection<Document> collection,
            final Document schemaValidation,
            final Document metadata) {
        final var result = new ArrayList<PersistenceFlowyEntityFieldWithName>();

        // Indexes are listed once; each property then takes the first index whose key contains it,
        // so fields of the compound search index share that index.
        final var indexes = collection.listIndexes().into(new ArrayList<>());

        final var requiredFields = schemaValidation.get("required", List.class);
        final var properties = schemaValidation.get("properties", Document.class);

        // Only properties named in the validator count as stored fields; keys present in documents
        // but absent from the schema are ignored.
        properties.keySet().forEach(key -> {
            final var index = indexes.stream()
                    .filter(i -> i.get("key", Document.class).containsKey(key)).findFirst();

            final var searchType = index.isPresent() ? getSearchType(key, index.get().getString("name")) : SearchType.NO;

            // Non-unique indexes carry no unique option, so a null here is read as false.
            Boolean isUnique = null;
            if (index.isPresent()) {
                isUnique = index.get().get("unique", Boolean.class);
            }

            Object defaultValue = null;
            PersistenceRelation relation = null;

            if (metadata != null) {
                final var field = metadata.get("fields", Document.class).get(key, Document.class);
                if (field != null) {
                    // Converted by the stored bsonType, mirroring the data-type conversion in
                    // getEntityFields.
                    final var type = properties.get(key, Document.class).get("bsonType", String.class);
                    defaultValue = getDefaultValue(type, field.get("defaultValue"));

                    final var relationDocument = field.get("relation", Document.class);
                    if (relationDocument != null) {
                        relation = new PersistenceRelation(
                                relationDocument.getString("name"),
                                RelationType.valueOf(relationDocument.getString("type")));
                    }
                }
            }

            // Primary key, sortable and oldName cannot be recovered from the collection, so they
            // are always false or null here.
            result.add(new PersistenceFlowyEntityFieldWithName(
                    getDataType(properties.get(key, Document.class).get("bsonType", String.class)),
                    requiredFields != null && requiredFields.contains(key),
                    searchType,
                    isUnique != null && isUnique,
                    false,
                    relation,
                    key,
                    null,
                    defaultValue,
                    false));
        });

        return result;
    }

    private SearchType getSearchType(final String fieldName, final String indexName) {
        // Matched by substring of the index name; an index name holding neither fragment yields
        // NO.
        if (indexName.contains("required_" + fieldName.toLowerCase())) {
            return SearchType.REQUIRED;
        }else if (indexName.contains("optional_" + fieldName.toLowerCase())) {
            return SearchType.OPTIONAL;
        }
        return SearchType.NO;
    }

    private @Nullable Document getSchema(final MongoDatabase mongoDB, final String name) {
        final var listCollections = mongoDB.listCollections()
                .filter(Filters.eq("name", name))
                .first();
        if (listCollections == null){
            return null;
        }
        // A collection created without options has an empty options document.
        final var options = listCollections.get("options", Document.class);
        if (options == null || options.isEmpty()){
            return null;
        }
        final var validator = options.get("validator", Document.class);
        if (validator == null) {
            return null;
        }
        // A validator that is not a $jsonSchema document yields null, so such a collection is
        // treated like one without a schema.
        return validator.get("$jsonSchema", Document.class);

    }

    private boolean isExistCollection(final MongoDatabase mongoDB, final String name) {
        // Loads all collection names and compares exactly, so the match is case-sensitive.
        return mongoDB.listCollectionNames().into(new ArrayList<>()).contains(name);
    }

    @SneakyThrows
    private @NonNull Object getDefaultValue(final @NonNull String bsonType, final @NonNull Object value) {
        return switch (bsonType) {
            // BSON dates arrive as java.util.Date and become Timestamp; strings go through
            // Timestamp.valueOf, which throws IllegalArgumentException unless they use the JDBC
            // timestamp format.
            case "date" -> value instanceof Date ? new Timestamp(((Date) value).getTime()) : Timestamp.valueOf(value.toString());
            case "long" -> Long.valueOf(value.toString());
            case "float"->Float.parseFloat(value.toString());
            // Embedded documents pass through JSON so Jackson returns plain maps and lists instead
            // of a BSON Document.
            case "object" -> objectMapper.readValue(((Document)value).toJson(), new TypeReference<Object>(){});
            default -> value;
        };
    }

    private @NonNull Object getDefaultValue(final @NonNull EntityDataType dataType, final @NonNull Object value) {
        // TIMESTAMP, BIGINT and FLOAT defaults are parsed from their string form, so "42" for
        // BIGINT becomes 42L; an unparsable string throws NumberFormatException or
        // IllegalArgumentException.
        return switch (dataType) {
            case VARCHAR, INTEGER, DOUBLE, JSON, BOOLEAN -> value;
            case TIMESTAMP -> Timestamp.valueOf(value.toString());
            case BIGINT -> Long.parseLong(value.toString());
            case FLOAT -> Float.valueOf(value.toString());
        };
    }

    private String getMongoTypeName(final EntityDataType dataType) {
        // FLOAT is stored as decimal, which getDataType maps back to FLOAT, so the type
        // round-trips; with no default branch, every EntityDataType constant needs a case.
        return switch (dataType) {
            case VARCHAR -> "string";
            case INTEGER -> "int";
            case DOUBLE -> "double";
            case JSON -> "object";
            case BOOLEAN -> "bool";
            case TIMESTAMP -> "date";
            case BIGINT -> "long";
            case FLOAT -> "decimal";
        };
    }

    private EntityDataType getDataType(final String bsonType) {
        // Inverse of getMongoTypeName, plus objectId from relation fields read as VARCHAR and
        // float read as FLOAT; an unknown bsonType yields null.
        return switch (bsonType) {
            case "string" , "objectId" -> EntityDataType.VARCHAR;
            case "int" -> EntityDataType.INTEGER;
            case "long" -> EntityDataType.BIGINT;
            case "double" -> EntityDataType.DOUBLE;
            case "float", "decimal" -> EntityDataType.FLOAT;
            case "object" -> EntityDataType.JSON;
            case "bool" -> EntityDataType.BOOLEAN;
            case "date" -> EntityDataType.TIMESTAMP;
            default -> null;
        };
    }

    private MongodbCredentialValues getCredentialValues(final ProcessCredentialEntity credentialEntity) {
        final var credentialValues = credentialsSecurity.getValues(credentialEntity, MongodbCredentialValues.class);
        // Rejects a credential without a URL before any connection attempt.
        if (credentialValues.getUrl() == null) {
            throw new HttpBadRequestException("Invalid credential, please correct");
        }
        return credentialValues;
    }

    private MongoDatabaseAndClient getConnection(final MongodbCredentialValues values)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        // Each public operation calls this once and closes the result in its own
        // try-with-resources block.
        return mongoClientManager.create(values.getUrl(), values.getClientKey());
    }

}

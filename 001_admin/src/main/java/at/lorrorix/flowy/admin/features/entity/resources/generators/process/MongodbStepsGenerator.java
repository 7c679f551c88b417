/*
 * Builds, for one entity and one action, the list of process steps that a MongoDB-backed process
 * later runs, as data objects holding script expressions rather than running anything. createSteps
 * picks the sequence: search gets a defaults step, a paging step, an optional query-builder step,
 * a find, a count and a result step; create and update get a query-builder step and a try/catch
 * around the write; delete and find-by-id get one MongoDB step. The query-builder step writes its
 * text to $.query, which the MongoDB steps splice in through f_query($.query). Step ids come from
 * one counter in createSteps. Each field's data type, relations and search settings decide how its
 * value is wrapped.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.process;

import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.MongodbAction;
import at.lorrorix.flowy.core.models.steps.NamedSteps;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ExceptionCatch;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QueryBuilderStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QueryCondition;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.FindParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.MongodbSort;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.MongodbStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.QueryParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.QueryUpdateParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.UpdateParameters;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

/**
 * Spring component whose constructor is generated for the final ObjectMapper field; getType
 * reports MONGODB as the credential type this generator answers for.
 */
@RequiredArgsConstructor
@Component
final class MongodbStepsGenerator implements StepsGenerator {

    /**
     * Variable paths where MongoDB results land: writes and single lookups go to $.result, a
     * search page to $.items and its count to $.count, which the result step then copies onward.
     */
    private static final String RESULT = "$.result";
    private static final String ITEMS = "$.items";
    private static final String COUNT = "$.count";

    /**
     * Used only by prepareDefaultQuery, to render JSON default values.
     */
    private final ObjectMapper objectMapper;

    @Override
    public ProcessSteps createSteps(final FlowyEntity entity, final EntityActionType actionType, final boolean isSystem) {
        // Ids start at 1 and are post-incremented per added step, so a search with a query step
        // gets ids 1 to 6 and without it 1 to 5; the last call of each branch takes id without
        // incrementing because nothing follows it.
        var id = 1;
        final var processSteps = new ProcessSteps();
        final var steps = new ArrayList<Step<StepProperties>>();
        if (EntityActionType.SEARCH.equals(actionType)) {
            steps.add(getPrepareDefaultQueryParametersStep(id++, entity.getFields()));
            steps.add(getPrepareMongodbParametersStep(id++, entity.getFields()));
            // The query step is left out only when not in system mode and every field has
            // SearchType NO. setQueries ignores isSystem and gives a {} filter whenever all fields
            // are NO, so in system mode the step is still built but its $.query is not used.
            if (isSystem || !entity.getFields().stream().allMatch(f -> SearchType.NO.equals(f.getSearchType()))) {
                steps.add(getPrepareQueryStep(entity, actionType, id++, isSystem));
            }
            // Find and count are built from the same entity settings, so they share one filter and
            // the count covers every match, not just the page.
            steps.add(getMongodbStep(entity, actionType, id++));
            steps.add(getGetCountStep(entity, actionType, id++));
            // Must come last: it reads $.items and $.count written by the two MongoDB steps and
            // $.page and $.size from the defaults step.
            steps.add(getPrepareResultStep(id));
        } else {
            if (EntityActionType.CREATE.equals(actionType) || EntityActionType.UPDATE.equals(actionType)) {
                // The query step comes first so $.query exists before the write. With it at id 1,
                // the try/catch takes id 2, its inner MongoDB step 3 and the catch step 4.
                steps.add(getPrepareQueryStep(entity, actionType, id++, isSystem));
                steps.add(getTryCatchStep(entity, actionType, id));
            } else {
                // Delete and find-by-id need no query builder because their filter uses only
                // $._id; the single step gets id 1.
                steps.add(getMongodbStep(entity, actionType, id));
            }
        }
        processSteps.setSteps(steps);
        return processSteps;
    }

    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.MONGODB;
    }

    /**
     * A Groovy step whose set map assigns each listed variable path the value of its expression.
     */
    private Step<StepProperties> getPrepareDefaultQueryParametersStep(final int id, final List<FlowyEntityField> fields) {
        final Step<StepProperties> preparationStep = new Step<>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare default query parameters");
        preparationStep.setType(StepType.GROOVY);
        final var properties = new LanguageStepProperties();
        properties.setSet(getDefaultSet(fields));
        preparationStep.setProperties(properties);
        return preparationStep;
    }

    private HashMap<String, String> getDefaultSet(final List<FlowyEntityField> fields) {
        final var set = new HashMap<String, String>();
        // The format call only puts the path into the text, giving
        // f_check_defined_and_not_null_default($.size, 25); page defaults to 1 and size to 25.
        set.put("$.size", "f_check_defined_and_not_null_default(%1$s, 25)".formatted("$.size"));
        set.put("$.page", "f_check_defined_and_not_null_default(%1$s, 1)".formatted("$.page"));
        // Sort variables get defaults only when some field is sortable, the same test that decides
        // whether getMongodbStep adds a sort; the defaults are ascending on _id.
        if (fields.stream().anyMatch(FlowyEntityField::isSortable)) {
            set.put("$.orderDirection", "f_check_defined_and_not_null_default(%1$s, 'asc')".formatted("$.orderDirection"));
            set.put("$.orderField", "f_check_defined_and_not_null_default(%1$s, '_id')".formatted("$.orderField"));
        }
        return set;
    }

    private Step<StepProperties> getPrepareMongodbParametersStep(final int id, final List<FlowyEntityField> fields) {
        final Step<StepProperties> preparationStep = new Step<>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare MongoDB parameters");
        preparationStep.setType(StepType.GROOVY);
        final var properties = new LanguageStepProperties();
        properties.setSet(getMongoDbSet(fields));
        preparationStep.setProperties(properties);
        return preparationStep;
    }

    /**
     * Turns page and size into the skip and limit the find step reads; it runs after the defaults
     * step, so both are set by then.
     */
    private HashMap<String, String> getMongoDbSet(final List<FlowyEntityField> fields) {
        final var set = new HashMap<String, String>();
        // For example page 3 with size 25 gives (3 - 1) * 25 = 50 documents skipped, and page 1
        // skips 0.
        set.put("$.skip", "(%s - 1) * %s".formatted("$.page", "$.size"));
        set.put("$.limit", "$.size");
        if (fields.stream().anyMatch(FlowyEntityField::isSortable)) {
            // Replaces the text direction with a number for the sort: 'asc' becomes 1 and any
            // other value -1.
            set.put("$.orderDirection", "$.orderDirection == 'asc' ? 1 : -1");
        }
        return set;
    }

    /**
     * The QUERY_BUILDER step evaluates each QueryCondition with the Groovy engine; the query parts
     * are joined with ", " and the result goes into $.query for the MongoDB steps.
     */
    private Step<StepProperties> getPrepareQueryStep(
        final FlowyEntity entity, final EntityActionType actionType, final int id, final boolean isSystem) {
        final Step<StepProperties> preparationStep = new Step<>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare " + entity.getName() + " query");
        preparationStep.setType(StepType.QUERY_BUILDER);
        final var properties = new QueryBuilderStepProperties();
        properties.setScriptEngine(ScriptEngineType.GROOVY);
        properties.setTargetObject("$.query");
        properties.setDelimiter(", ");
        final var queryConditions = new ArrayList<QueryCondition>();
        if (EntityActionType.SEARCH.equals(actionType)) {
            prepareSearchConditions(entity, queryConditions, isSystem);
        } else {
            // Only CREATE passes true, so update never writes default values and sends only the
            // fields it is given.
            prepareUpsertConditions(entity, queryConditions, EntityActionType.CREATE.equals(actionType));
        }
        properties.setQueryConditions(queryConditions);
        preparationStep.setProperties(properties);
        return preparationStep;
    }

    private void prepareSearchConditions(
        final FlowyEntity entity, final List<QueryCondition> queryConditions, final boolean isSystem) {
        // Fields with SearchType NO give no condition; BETWEEN fields give range conditions and
        // all others a single equality or regex fragment.
        entity.getFields().stream()
            .filter(field -> !SearchType.NO.equals(field.getSearchType()))
            .forEach(field -> {
                if (MatchingPattern.BETWEEN.equals(field.getMatchingPattern())) {
                    setBetweenConditions(queryConditions, field, isSystem);
                } else {
                    setConditions(entity, queryConditions, field, isSystem);
                }
            });
    }

    private void setConditions(final FlowyEntity entity, final List<QueryCondition> queryConditions,
                               final FlowyEntityField field, final boolean isSystem) {
        var condition = new QueryCondition();
        // A field whose name matches a relation's field, ignoring case, is compared as an
        // ObjectId; otherwise getSearchType picks the wrapping from the data type.
        final var query = entity.getRelations().stream().anyMatch(r -> r.getField().equalsIgnoreCase(field.getName()))
            ? "ObjectId($." + field.getName() + ")"
            : getSearchType(field);
        // Outside system mode a REQUIRED field gets the literal condition true, so its fragment is
        // always built. Other fields, and every field in system mode, depend on the
        // f_is_var_defined_and_not_null check of their variable.
        condition.setCondition(!isSystem && SearchType.REQUIRED.equals(field.getSearchType())
            ? "true"
            : "f_is_var_defined_and_not_null(%s)".formatted("$." + field.getName()));
        // For a BIGINT field qty this gives qty: NumberLong($.qty), and for a VARCHAR field title
        // a regex document from getMatchingField.
        condition.setQuery(field.getName() + ": " + query);
        queryConditions.add(condition);
    }

    private void setBetweenConditions(
        final List<QueryCondition> queryConditions, final FlowyEntityField field, final boolean isSystem) {
        // For an INTEGER field price, fromQuery is $gte:$.priceFrom and tillQuery
        // $lte:$.priceTill, so the combined fragment is price: {$gte:$.priceFrom,
        // $lte:$.priceTill}.
        final var fromQuery = getBetweenSearchQuery(field, "$gte", "From");
        final var tillQuery = getBetweenSearchQuery(field, "$lte", "Till");
        var condition = new QueryCondition();
        // A required field outside system mode always uses the two-sided range; otherwise the
        // two-sided range needs both priceFrom and priceTill defined.
        condition.setCondition(!isSystem && SearchType.REQUIRED.equals(field.getSearchType())
            ? "true"
            : "f_is_var_defined_and_not_null(%1$sFrom) && f_is_var_defined_and_not_null(%1$sTill)"
                .formatted("$." + field.getName()));
        condition.setQuery(field.getName() + ": " + String.format("{%s, %s}", fromQuery, tillQuery));
        queryConditions.add(condition);
        // System mode and OPTIONAL fields also get one-sided ranges. The three conditions need
        // both bounds, only From, or only Till, so they exclude each other and at most one range
        // fragment is built for the field.
        if (isSystem || SearchType.OPTIONAL.equals(field.getSearchType())) {
            var fromCondition = new QueryCondition();
            fromCondition.setCondition(
                "f_is_var_defined_and_not_null(%1$sFrom) && !f_is_var_defined_and_not_null(%1$sTill)"
                .formatted("$." + field.getName()));
            fromCondition.setQuery(field.getName() + ": " + String.format("{%s}", fromQuery));
            queryConditions.add(fromCondition);
            var tillCondition = new QueryCondition();
            tillCondition.setCondition(
                "!f_is_var_defined_and_not_null(%1$sFrom) && f_is_var_defined_and_not_null(%1$sTill)"
                .formatted("$." + field.getName()));
            tillCondition.setQuery(field.getName() + ": " + String.format("{%s}", tillQuery));
            queryConditions.add(tillCondition);
        }
    }

    private void prepareUpsertConditions(
        final FlowyEntity entity, final List<QueryCondition> queryConditions, final boolean withDefaults) {
        // Each field gives one or two conditions. A required field is always written, typed by
        // prepareUpsertField, so its variable must be present.
        entity.getFields().forEach(field -> {
            if (field.isRequired()) {
                var condition = new QueryCondition();
                condition.setCondition("true");
                condition.setQuery(prepareUpsertField(entity, field.getName(), field.getDataType()));
                queryConditions.add(condition);
            } else {
                // On create, for an optional field with a default, the default is written when the
                // variable is absent. Otherwise the variable is written. The two conditions exclude each
                // other, so the field appears once. An optional field is otherwise left out when
                // absent.
                if (withDefaults && field.getDefaultValue() != null) {
                    var ifCondition = new QueryCondition();
                    ifCondition.setCondition(
                        "!f_is_var_defined_and_not_null(%s)".formatted("$." + field.getName()));
                    ifCondition.setQuery(prepareDefaultUpsertField(entity, field));
                    queryConditions.add(ifCondition);
                }
                var elseCondition = new QueryCondition();
                elseCondition.setCondition(
                    "f_is_var_defined_and_not_null(%s)".formatted("$." + field.getName()));
                // Added whether or not a default exists, so a supplied value always wins over the
                // default.
                elseCondition.setQuery(prepareUpsertField(entity, field.getName(), field.getDataType()));
                queryConditions.add(elseCondition);
            }
        });
    }

    /**
     * Wraps the write in a TRY_CATCH step. A com.mongodb.MongoWriteException from the inner step
     * is matched by class name, and its message path is $.exceptionMessage. The catch step only
     * sets $.handler to fixed text.
     */
    private Step<StepProperties> getTryCatchStep(
        final FlowyEntity entity, final EntityActionType actionType, final int id) {
        final Step<StepProperties> tryCatchStep = new Step<>();
        tryCatchStep.setId(id);
        tryCatchStep.setName("Execute " + entity.getName() + " steps");
        tryCatchStep.setType(StepType.TRY_CATCH);
        final var properties = new TryCatchStepProperties();
        properties.setExceptionMessage("$.exceptionMessage");
        final var tryStep = new NamedSteps();
        tryStep.setName("Try step");
        // Inner ids are derived from id, using id + 1 here and id + 2 for the catch step;
        // createSteps adds nothing after this step, so these ids do not collide.
        tryStep.setSteps(List.of(getMongodbStep(entity, actionType, id + 1)));
        properties.setTrySteps(tryStep);
        final var exceptionCatch = new ExceptionCatch();
        exceptionCatch.setExceptions(List.of("com.mongodb.MongoWriteException"));
        final Step<StepProperties> catchStep = new Step<>();
        catchStep.setId(id + 2);
        catchStep.setName("Catch step");
        catchStep.setType(StepType.GROOVY);
        final var catchProperties = new LanguageStepProperties();
        catchProperties.setSet(Map.of("$.handler", "'Handling com.mongodb.MongoWriteException'"));
        catchStep.setProperties(catchProperties);
        exceptionCatch.setSteps(List.of(catchStep));
        properties.setExceptionCatches(List.of(exceptionCatch));
        tryCatchStep.setProperties(properties);
        return tryCatchStep;
    }

    private Step<StepProperties> getMongodbStep(
        final FlowyEntity entity, final EntityActionType actionType, final int id) {
        final Step<StepProperties> step = new Step<>();
        step.setId(id);
        step.setName(actionType + " " + entity.getName());
        step.setType(StepType.MONGODB);
        final var properties = new MongodbStepProperties();
        properties.setAction(getAction(actionType));
        properties.setCredentialName(entity.getCredentialName());
        // Search results go to $.items so the result step can move them under $.result next to
        // $.meta; every other action writes straight to $.result.
        properties.setTargetObject(EntityActionType.SEARCH.equals(actionType) ? ITEMS : RESULT);
        properties.setSingleResult(isSingleResult(actionType));
        properties.setCollectionName(entity.getName());
        // Only search gets paging: skip and limit come from the paging step, and the sort is added
        // under the same sortable test as the defaults.
        if (EntityActionType.SEARCH.equals(actionType)) {
            var parameters = new FindParameters();
            parameters.setSkip("$.skip");
            parameters.setLimit("$.limit");
            if (entity.getFields().stream().anyMatch(FlowyEntityField::isSortable)) {
                var sort = new MongodbSort();
                // The field name goes through f_query, while the direction holds the 1 or -1 from
                // the paging step.
                sort.setField("f_query($.orderField)");
                sort.setDirection("$.orderDirection");
                parameters.setSort(sort);
            }
            properties.setParameters(parameters);
        }
        // Must run after the parameters are set: for SEARCH setQueries only fills in the query of
        // the parameters already attached, and for other actions it replaces them.
        setQueries(properties, actionType,
            entity.getFields().stream().allMatch(f -> SearchType.NO.equals(f.getSearchType())));
        step.setProperties(properties);
        return step;
    }

    private Step<StepProperties> getGetCountStep(
        final FlowyEntity entity, final EntityActionType actionType, final int id) {
        final Step<StepProperties> getCountStep = new Step<>();
        getCountStep.setId(id);
        getCountStep.setName("Get count");
        getCountStep.setType(StepType.MONGODB);
        final var properties = new MongodbStepProperties();
        properties.setAction(MongodbAction.COUNT);
        properties.setCredentialName(entity.getCredentialName());
        properties.setTargetObject(COUNT);
        // Count always gives one value, whatever the action, so singleResult is fixed to true
        // here.
        properties.setSingleResult(true);
        properties.setCollectionName(entity.getName());
        // A fresh QueryParameters, so the SEARCH branch of setQueries has an object to fill; with
        // no skip, limit or sort the count covers all matches.
        properties.setParameters(new QueryParameters());
        setQueries(properties, actionType,
            entity.getFields().stream().allMatch(f -> SearchType.NO.equals(f.getSearchType())));
        getCountStep.setProperties(properties);
        return getCountStep;
    }

    private Step<StepProperties> getPrepareResultStep(final int id) {
        final Step<StepProperties> prepareResultStep = new Step<>();
        prepareResultStep.setId(id);
        prepareResultStep.setName("Prepare result");
        prepareResultStep.setType(StepType.GROOVY);
        final var properties = new LanguageStepProperties();
        // totalPages rounds $.count over $.size up and casts to int; with Groovy's decimal
        // division, 51 items at size 25 give ceil(2.04) = 3 pages.
        properties.setSet(Map.of("$.result", "$.items",
            "$.meta.pageNumber", "$.page",
            "$.meta.totalItems", "$.count",
            "$.meta.totalPages", "(int) Math.ceil(%s / %s)".formatted("$.count", "$.size")));
        prepareResultStep.setProperties(properties);
        return prepareResultStep;
    }

    /**
     * Create, delete and find-by-id target one document. This switch expression and the one in
     * getAction must cover every action constant, so a new action fails to compile until it is
     * handled here.
     */
    private boolean isSingleResult(final EntityActionType actionType) {
        return switch (actionType) {
            case CREATE, DELETE, FIND_BY_ID -> true;
            case UPDATE, SEARCH -> false;
        };
    }

    private void setQueries(
        final MongodbStepProperties properties, final EntityActionType actionType, final boolean isAllFieldsNo) {
        switch (actionType) {
            case CREATE -> {
                var parameters = new QueryUpdateParameters();
                // Insert uses the built field list as the whole document, so the braces wrap the
                // fragments joined into $.query.
                parameters.setQueryUpdate("{f_query(%squery)}"
                    .formatted("$."));
                properties.setParameters(parameters);
            }
            case UPDATE -> {
                var parameters = new UpdateParameters();
                // Update matches one document by $._id as an ObjectId and applies $set, so only
                // the fields built into $.query change and the others keep their values.
                parameters.setQuery("{_id: ObjectId(%s%s)}".formatted("$.", "_id"));
                parameters.setQueryUpdate("{$set: {f_query(%squery)}}"
                    .formatted("$."));
                properties.setParameters(parameters);
            }
            case FIND_BY_ID -> {
                var parameters = new FindParameters();
                parameters.setQuery("{_id: ObjectId(%s%s)}".formatted("$.", "_id"));
                // An empty projection returns every field of the matched document.
                parameters.setProjection("{}");
                properties.setParameters(parameters);
            }
            case DELETE -> {
                var parameters = new QueryParameters();
                parameters.setQuery("{_id: ObjectId(%s%s)}".formatted("$.", "_id"));
                properties.setParameters(parameters);
            }
            // Search casts and fills the parameters already set by the caller rather than creating
            // new ones; when every field is NO the filter is {} and matches all documents.
            case SEARCH -> ((QueryParameters) properties.getParameters()).setQuery(isAllFieldsNo ? "{}"
                : "{f_query(%squery)}".formatted("$."));
        }
    }

    private MongodbAction getAction(final EntityActionType type) {
        return switch (type) {
            case CREATE -> MongodbAction.INSERT;
            case DELETE -> MongodbAction.DELETE;
            case FIND_BY_ID, SEARCH -> MongodbAction.FIND;
            case UPDATE -> MongodbAction.UPDATE;
        };
    }

    /**
     * Relation fields put the default text inside ObjectId('...'); other fields go through
     * prepareDefaultQuery. The only caller passes a non-null default.
     */
    private String prepareDefaultUpsertField(final FlowyEntity entity, final FlowyEntityField field) {
        final var relation = entity.getRelations().stream()
            .filter(r -> r.getField().equalsIgnoreCase(field.getName()))
            .findFirst();
        if (relation.isPresent()) {
            return field.getName() + ": " + "ObjectId('" + field.getDefaultValue() + "')";
        }
        return field.getName() + ": " + prepareDefaultQuery(field.getDataType(), field.getDefaultValue());
    }

    private String prepareUpsertField(
        final FlowyEntity entity, final String name, final EntityDataType type) {
        // For a relation field customer this yields customer: ObjectId($.customer); otherwise for
        // example a BIGINT qty gives qty: NumberLong($.qty).
        return entity.getRelations().stream()
            .filter(r -> r.getField().equalsIgnoreCase(name))
            .findFirst()
            .map(flowyRelationEntity -> name + ": ObjectId($." + name + ")")
            .orElseGet(() -> name + ": " + prepareQueryName(type, name));
    }

    /**
     * SneakyThrows lets the checked exception from writeValueAsString escape without a throws
     * clause.
     */
    @SneakyThrows
    private String prepareDefaultQuery(final EntityDataType type, final Object value) {
        // Turns a stored default into a literal: VARCHAR abc gives 'abc', BIGINT 5 gives
        // NumberLong(5) and FLOAT 1.5 gives NumberDecimal('1.5').
        return switch (type) {
            case BOOLEAN, INTEGER, DOUBLE -> value.toString();
            case VARCHAR -> "'" + value + "'";
            // Timestamp.valueOf needs text like 2020-01-01 10:00:00 and throws
            // IllegalArgumentException otherwise; it reads the text in the JVM's default time zone
            // and toInstant prints it in UTC with a Z suffix.
            case TIMESTAMP -> "ISODate('" + Timestamp.valueOf(value.toString()).toInstant() + "')";
            case BIGINT -> "NumberLong(" + value + ")";
            case FLOAT -> "NumberDecimal(" + "'" + value + "'" + ")";
            // A JSON default is serialized by Jackson, so a map becomes a JSON object and a string
            // value a quoted JSON string.
            case JSON -> objectMapper.writeValueAsString(value);
        };
    }

    /**
     * Maps the data type to the wrapper around the variable for create and update; VARCHAR and
     * JSON pass the variable unwrapped.
     */
    private String prepareQueryName(final EntityDataType type, final String name) {
        return switch (type) {
            case BOOLEAN, INTEGER, DOUBLE, VARCHAR, JSON -> "$." + name;
            case TIMESTAMP -> "ISODate($." + name + ")";
            case BIGINT -> "NumberLong($." + name + ")";
            case FLOAT -> "NumberDecimal('$." + name + "')";
        };
    }

    /**
     * Matches prepareQueryName except for VARCHAR, which gets a regex document from
     * getMatchingField.
     */
    private String getSearchType(final FlowyEntityField field) {
        return switch (field.getDataType()) {
            case BOOLEAN, INTEGER, DOUBLE, JSON -> "$." + field.getName();
            case VARCHAR -> getMatchingField(field);
            case TIMESTAMP -> "ISODate($." + field.getName() + ")";
            case BIGINT -> "NumberLong($." + field.getName() + ")";
            case FLOAT -> "NumberDecimal('$." + field.getName() + "')";
        };
    }

    private String getBetweenSearchQuery(
        final FlowyEntityField field, final String searchOperator, final String nameEnding) {
        // For a TIMESTAMP field created, the operator $gte and the ending From give
        // $gte:ISODate($.createdFrom).
        return switch (field.getDataType()) {
            case BOOLEAN, INTEGER, DOUBLE, VARCHAR, JSON ->
                "%s:%s%s".formatted(searchOperator, "$." + field.getName(), nameEnding);
            case TIMESTAMP ->
                "%s:ISODate(%s%s)".formatted(searchOperator, "$." + field.getName(), nameEnding);
            case BIGINT ->
                "%s:NumberLong(%s%s)".formatted(searchOperator, "$." + field.getName(), nameEnding);
            case FLOAT ->
                "%s:NumberDecimal('%s%s')".formatted(searchOperator, "$." + field.getName(), nameEnding);
        };
    }

    private String getMatchingField(final FlowyEntityField field) {
        // A missing pattern is treated like EVERYWHERE, which is a case-insensitive substring
        // match on the value. The value stands between \Q and \E (written \\Q and \\E inside the
        // query's quotes), so its characters match as they are.
        if (field.getMatchingPattern() == null
            || MatchingPattern.EVERYWHERE.equals(field.getMatchingPattern())) {
            return "{$regex: '\\\\Qf_query($." + field.getName() + ")\\\\E', $options: 'i'}";
        } else if (MatchingPattern.BEGINNING.equals(field.getMatchingPattern())) {
            // For a field named name this yields {$regex: '^\\Qf_query($.name)\\E', $options: 'i'},
            // a case-insensitive prefix match.
            return "{$regex: '^\\\\Qf_query($." + field.getName() + ")\\\\E', $options: 'i'}";
        } else if (MatchingPattern.END.equals(field.getMatchingPattern())) {
            // END puts $ after \E, giving a case-insensitive suffix match.
            return "{$regex: '\\\\Qf_query($." + field.getName() + ")\\\\E$', $options: 'i'}";
        } else {
            // Any other pattern compares the field with the raw variable, with no regex or case
            // folding; BETWEEN never reaches here because prepareSearchConditions routes it to
            // setBetweenConditions.
            return "$." + field.getName();
        }
    }
}

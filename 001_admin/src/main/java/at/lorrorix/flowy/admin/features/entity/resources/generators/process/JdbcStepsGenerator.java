/*
 * Builds the process definition that runs a data action for a JDBC-backed entity, as a list of
 * steps rather than by running any SQL itself. createSteps picks the step layout from the action
 * type. For a search the layout is five steps: default paging and sorting variables, a
 * query-builder filter, the select, a count and a result envelope. Create, update and delete get
 * one try/catch step wrapping a single JDBC step, and find-by-id gets a bare JDBC step. SQL text
 * is rendered through jOOQ with the $.-prefixed variable references and f_query(...) calls kept
 * literally in the string.
 */
package at.lorrorix.flowy.admin.features.entity.resources.generators.process;

import static org.jooq.impl.DSL.condition;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;
import static org.jooq.impl.DSL.unquotedName;
import static org.jooq.impl.DSL.using;

import at.lorrorix.flowy.admin.features.entity.components.EntityFinder;
import at.lorrorix.flowy.admin.features.entity.enums.EntityActionType;
import at.lorrorix.flowy.admin.features.entity.enums.JdbcCredentialType;
import at.lorrorix.flowy.admin.features.entity.resources.components.EntityFieldProcessor;
import at.lorrorix.flowy.core.components.AesEncryptor;
import at.lorrorix.flowy.core.entities.ProcessCredentialEntity;
import at.lorrorix.flowy.core.entity.entities.FlowyEntity;
import at.lorrorix.flowy.core.entity.enums.EntityDataType;
import at.lorrorix.flowy.core.entity.enums.MatchingPattern;
import at.lorrorix.flowy.core.entity.enums.SearchType;
import at.lorrorix.flowy.core.entity.models.FlowyEntityField;
import at.lorrorix.flowy.core.enums.CredentialEncryptionType;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.ScriptEngineType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.JdbcAction;
import at.lorrorix.flowy.core.exceptions.HttpBadRequestException;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.models.steps.NamedSteps;
import at.lorrorix.flowy.core.models.steps.ProcessSteps;
import at.lorrorix.flowy.core.models.steps.Step;
import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ExceptionCatch;
import at.lorrorix.flowy.core.models.steps.properties.JdbcStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.LanguageStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QueryBuilderStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.QueryCondition;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.InsertResultStep;
import org.jooq.JSON;
import org.jooq.JSONB;
import org.jooq.SQLDialect;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
final class JdbcStepsGenerator implements StepsGenerator {

    /**
     * Target paths shared between steps: non-search JDBC steps and the search envelope write to
     * RESULT, while the search select writes its rows to ITEMS, which the prepare-result step then
     * reads.
     */
    private static final String RESULT = "$.result";
    private static final String ITEMS = "$.items";

    /**
     * Decides which fields count as auto-incremented primary keys and which column is the primary
     * key for update, delete and find-by-id statements.
     */
    private final EntityFieldProcessor entityFieldProcessor;
    private final AesEncryptor aesEncryptor;
    private final ObjectMapper objectMapper;
    /**
     * Looks up the entity's credential so JSON search conditions can be rendered for the right
     * database.
     */
    private final EntityFinder entityFinder;

    /**
     * A connectionless context with the default dialect, used only to render SQL strings via
     * getSQL and never to execute anything.
     */
    private final DSLContext context = using(SQLDialect.DEFAULT);

    @Override
    public ProcessSteps createSteps(final FlowyEntity entity, final EntityActionType actionType, final boolean isSystem) {
        final var steps = new ArrayList<Step<StepProperties>>();
        var id = 1;
        // Search step ids run from 1 to 5 in execution order; the count step must follow the
        // prepare-query step because both read $.query.
        if (EntityActionType.SEARCH.equals(actionType)) {
            steps.add(getPrepareDefaultQueryParametersStep(id++, entity.getFields()));
            steps.add(getPrepareQueryStep(entity, id++, isSystem));
            steps.add(getJdbcStep(entity, actionType, id++));
            steps.add(getGetCountStep(entity, id++));
            steps.add(getPrepareResultStep(id));
        } else if (EntityActionType.CREATE.equals(actionType)
                || EntityActionType.UPDATE.equals(actionType)
                || EntityActionType.DELETE.equals(actionType)) {
            // The try/catch step takes id 1, its inner JDBC step id 2 and its catch step id 3, so
            // the nested steps do not reuse the outer id.
            steps.add(getTryCatchStep(entity, actionType, id));
        } else {
            // Every other action, which the getAction switch limits to FIND_BY_ID, is a single
            // JDBC step with id 1.
            steps.add(getJdbcStep(entity, actionType, id));
        }

        final var processSteps = new ProcessSteps();
        processSteps.setSteps(steps);

        return processSteps;
    }

    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.JDBC;
    }

    private Step<StepProperties> getPrepareDefaultQueryParametersStep(
            final int id,
            final List<FlowyEntityField> fields) {
        final var preparationStep = new Step<StepProperties>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare default query parameters");
        preparationStep.setType(StepType.GROOVY);

        final var properties = new LanguageStepProperties();
        properties.setSet(getDefaultSet(fields));

        preparationStep.setProperties(properties);

        return preparationStep;
    }

    /**
     * Each value is a Groovy expression assigned to its key. Page size falls back to 25 and page
     * to 1, and the sorting keys are added only when at least one field is sortable.
     */
    private Map<String, String> getDefaultSet(final List<FlowyEntityField> fields) {
        final var set = new HashMap<String, String>();
        set.put(
                "$.size",
                "f_check_defined_and_not_null_default(%1$s, 25)"
                        .formatted("$.size"));
        set.put(
                "$.page",
                "f_check_defined_and_not_null_default(%1$s, 1)"
                        .formatted("$.page"));

        if (fields.stream().anyMatch(FlowyEntityField::isSortable)) {
            // Direction is lower-cased and kept only if it is asc or desc; anything else,
            // including a missing value, becomes asc.
            set.put(
                    "$.orderDirection",
                    ("(f_check_defined_and_not_null_default(%1$s, 'asc').toString().toLowerCase() in ['asc', 'desc'])"
                            + " ? f_check_defined_and_not_null_default(%1$s, 'asc').toString().toLowerCase()"
                            + " : 'asc'")
                            .formatted("$.orderDirection"));
            // Sorting needs a primary key as the fallback column: with a sortable field but no
            // primary-key field, orElseThrow raises NoSuchElementException.
            final var primaryKeyName = fields.stream()
                    .filter(FlowyEntityField::isPrimaryKey)
                    .findFirst()
                    .orElseThrow()
                    .getName();
            // Whitelist of allowed sort columns; for a primary key id and a sortable name it
            // renders as ['id', 'name']. A requested column outside this list falls back to the
            // primary key.
            final var orderFields = fields.stream()
                    .filter(f -> f.isSortable() || f.isPrimaryKey())
                    .map(f -> "'" + f.getName() + "'")
                    .collect(Collectors.joining(", ", "[", "]"));
            set.put(
                    "$.orderField",
                    ("(f_check_defined_and_not_null_default(%1$s, '%2$s').toString() in %3$s)"
                            + " ? f_check_defined_and_not_null_default(%1$s, '%2$s').toString()"
                            + " : '%2$s'").formatted(
                            "$.orderField",
                            primaryKeyName,
                            orderFields));
        }

        return set;
    }

    /**
     * Emits one query condition per searchable field, where the condition is a guard expression
     * and the query is the SQL fragment used when the guard holds. The query builder joins the
     * chosen fragments with and into $.query.
     */
    private Step<StepProperties> getPrepareQueryStep(
            final FlowyEntity entity,
            final int id,
            final boolean isSystem) {
        final var preparationStep = new Step<StepProperties>();
        preparationStep.setId(id);
        preparationStep.setName("Prepare %s query".formatted(entity.getName()));
        preparationStep.setType(StepType.QUERY_BUILDER);

        final var properties = new QueryBuilderStepProperties();
        properties.setScriptEngine(ScriptEngineType.GROOVY);
        properties.setTargetObject("$.query");
        properties.setDelimiter(" and ");
        final var queryConditions = new ArrayList<QueryCondition>();
        entity.getFields()
                .stream()
                .filter(f -> !SearchType.NO.equals(f.getSearchType()))
                .forEach(f -> {
                    // BETWEEN is checked first, so a JSON field with a BETWEEN pattern gets range
                    // conditions rather than a JSON comparison.
                    if (MatchingPattern.BETWEEN.equals(f.getMatchingPattern())) {
                        setBetweenQueryConditions(f, queryConditions, isSystem);
                    } else if (EntityDataType.JSON.equals(f.getDataType())) {
                        // The credential is fetched and its URL resolved once per JSON field, so a
                        // bad credential fails only entities that search a JSON field.
                        final var credentialType = getCredentialType(getUrl(entityFinder.getCredential(entity)));
                        queryConditions.add(getJsonQueryConditions(f, credentialType, isSystem));
                    } else {
                        queryConditions.add(getQueryConditions(f, isSystem));
                    }
                });

        // Appends a guard and query of literal true when no field is required or the caller is a
        // system caller. This keeps at least one entry in the list even if no field is searchable.
        if (isSystem || entity.getFields()
                .stream()
                .noneMatch(f -> SearchType.REQUIRED.equals(f.getSearchType()))) {
            final var queryCondition = new QueryCondition();
            queryCondition.setCondition("true");
            queryCondition.setQuery("true");

            queryConditions.add(queryCondition);
        }

        properties.setQueryConditions(queryConditions);

        preparationStep.setProperties(properties);

        return preparationStep;
    }

    private Step<StepProperties> getGetCountStep(
            final FlowyEntity entity,
            final int id) {
        final var getCountStep = new Step<StepProperties>();
        getCountStep.setId(id);
        getCountStep.setName("Get count");
        getCountStep.setType(StepType.JDBC);

        final var properties = new JdbcStepProperties();
        properties.setAction(JdbcAction.SELECT);
        properties.setCredentialName(entity.getCredentialName());
        // The table name is unquoted so it renders verbatim, and the where text is the raw
        // f_query($.query) call. The result lands in $.entity, where the result step reads
        // $.entity.count.
        properties.setQuery(context.selectCount()
                .from(unquotedName(entity.getName()))
                .where("f_query(%squery)".formatted("$."))
                .getSQL());
        properties.setTargetObject("$.entity");
        properties.setSingleResult(Boolean.TRUE);

        getCountStep.setProperties(properties);

        return getCountStep;
    }

    private Step<StepProperties> getPrepareResultStep(final int id) {
        final var prepareResultStep = new Step<StepProperties>();
        prepareResultStep.setId(id);
        prepareResultStep.setName("Prepare result");
        prepareResultStep.setType(StepType.GROOVY);

        final var properties = new LanguageStepProperties();
        // Builds the response envelope: rows from $.items (empty list if missing), the requested
        // page, the total count, and the page count as the ceiling of count divided by size.
        properties.setSet(Map.of(
                RESULT,
                "f_check_defined_and_not_null_default(%1$s, [])".formatted(
                        ITEMS),
                "$.meta.pageNumber", "$.page",
                "$.meta.totalItems", "$.entity.count",
                "$.meta.totalPages",
                "(int) Math.ceil(%s / %s)".formatted("$.entity.count", "$.size")));

        prepareResultStep.setProperties(properties);

        return prepareResultStep;
    }

    /**
     * Picks the dialect from the JDBC URL prefix; any URL that is neither PostgreSQL nor MySQL
     * yields OTHER, which the JSON condition rejects.
     */
    private JdbcCredentialType getCredentialType(final String url) {
        if (url.startsWith("jdbc:postgresql")) {
            return JdbcCredentialType.POSTGRESQL;
        } else if (url.startsWith("jdbc:mysql")) {
            return JdbcCredentialType.MYSQL;
        } else {
            return JdbcCredentialType.OTHER;
        }
    }

    /**
     * Checked exceptions from the value conversion or decryption propagate without being declared.
     */
    @SneakyThrows
    private String getUrl(final ProcessCredentialEntity entity) {
        final var credentialValues = objectMapper.convertValue(
                entity.getValues(),
                JdbcCredentialValues.class);

        // A credential without a URL is reported as a bad request before any decryption is tried.
        if (credentialValues.getUrl() == null) {
            throw new HttpBadRequestException(
                    "Invalid credential, please correct");
        }

        // The URL is decrypted only when the encrypted-field list names url with type ENCRYPTED;
        // otherwise the stored value is used as is.
        if (entity.getEncryptedFields() != null &&
                entity.getEncryptedFields()
                        .stream()
                        .anyMatch(f -> f.getField().equals("url") &&
                                f.getType().equals(CredentialEncryptionType.ENCRYPTED))
        ) {
            return aesEncryptor.decrypt(credentialValues.getUrl());
        } else {
            return credentialValues.getUrl();
        }
    }

    private QueryCondition getQueryConditions(
            final FlowyEntityField field,
            final boolean isSystem) {
        final var queryCondition = getQueryCondition(field, isSystem);

        queryCondition.setQuery(getCondition(field).toString());

        return queryCondition;
    }

    private QueryCondition getJsonQueryConditions(
            final FlowyEntityField field,
            final JdbcCredentialType credentialType,
            final boolean isSystem) {
        final var queryCondition = getQueryCondition(field, isSystem);

        queryCondition.setQuery(getJsonCondition(field, credentialType).toString());

        return queryCondition;
    }

    /**
     * Required fields for non-system callers get the guard true, so their fragment is always
     * included. Other fields are included only when the matching $.name variable is defined and
     * not null.
     */
    private QueryCondition getQueryCondition(
            final FlowyEntityField field,
            final boolean isSystem) {
        final var queryCondition = new QueryCondition();

        if (isSystem || !SearchType.REQUIRED.equals(field.getSearchType())) {
            queryCondition.setCondition(
                    "f_is_var_defined_and_not_null(%s)".formatted("$." + field.getName()));
        } else {
            queryCondition.setCondition("true");
        }

        return queryCondition;
    }

    /**
     * Range search reads two variables, for a field price $.priceFrom and $.priceTill. A required
     * field for a non-system caller always gets the closed range, with no guard on either bound.
     */
    private void setBetweenQueryConditions(
            final FlowyEntityField field,
            final ArrayList<QueryCondition> queryConditions,
            final boolean isSystem) {
        final var value = "$." + field.getName();
        final var queryCondition = new QueryCondition();

        // In every other case the closed range applies only when both bounds are present.
        queryCondition.setCondition(
                !isSystem && SearchType.REQUIRED.equals(field.getSearchType()) ? "true"
                        : "f_is_var_defined_and_not_null(%1$sFrom) && f_is_var_defined_and_not_null(%1$sTill)"
                                .formatted(value));
        queryCondition.setQuery(
                field(field.getName()).between(field(value + "From"), field(value + "Till"))
                        .toString());
        queryConditions.add(queryCondition);

        // Optional fields and system callers also get open-ended variants. A lower bound alone
        // gives price >= $.priceFrom and an upper bound alone gives price <= $.priceTill. The
        // three guards exclude each other, so at most one range fragment applies.
        if (isSystem || SearchType.OPTIONAL.equals(field.getSearchType())) {
            final var queryFromCondition = new QueryCondition();

            queryFromCondition.setCondition(
                    "f_is_var_defined_and_not_null(%1$sFrom) && !f_is_var_defined_and_not_null(%1$sTill)"
                            .formatted(
                                    value));
            queryFromCondition.setQuery(
                    field(field.getName()).greaterOrEqual(field(value + "From"))
                            .toString());
            queryConditions.add(queryFromCondition);

            final var queryTillCondition = new QueryCondition();

            queryTillCondition.setCondition(
                    "!f_is_var_defined_and_not_null(%1$sFrom) && f_is_var_defined_and_not_null(%1$sTill)"
                            .formatted(
                                    value));
            queryTillCondition.setQuery(
                    field(field.getName()).lessOrEqual(field(value + "Till"))
                            .toString());
            queryConditions.add(queryTillCondition);
        }
    }

    /**
     * Text columns match case-insensitively against the pattern from getMatchingField; every other
     * data type is compared for equality with the raw $.name variable.
     */
    private Condition getCondition(final FlowyEntityField field) {
        if (EntityDataType.VARCHAR.equals(field.getDataType())) {
            return field(field.getName())
                    .likeIgnoreCase(field(getMatchingField(field), String.class));
        }
        return field(field.getName()).eq(field("$." + field.getName()));
    }

    /**
     * The variable reference is wrapped in single quotes, so it renders as a string literal such
     * as '$.data' before being cast.
     */
    private Condition getJsonCondition(
            final FlowyEntityField field,
            final JdbcCredentialType credentialType) {
        final var value = "'$." + field.getName() + "'";
        return switch (credentialType) {
            // PostgreSQL casts both column and value to JSONB so the comparison is on JSON
            // content; MySQL casts only the value to JSON.
            case POSTGRESQL -> field(field.getName()).cast(JSONB.class)
                    .eq(field(value).cast(JSONB.class));
            case MYSQL -> field(field.getName()).eq(field(value).cast(JSON.class));
            // This throws while the search steps are being generated, so entities on other
            // databases cannot have searchable JSON fields.
            case OTHER -> throw new IllegalStateException("Unexpected type of database");
        };
    }

    /**
     * The doubled %% becomes a single SQL wildcard after formatting: for a field name, EVERYWHERE
     * or no pattern gives '%f_query($.name)%', BEGINNING gives 'f_query($.name)%' and END gives
     * '%f_query($.name)'.
     */
    private String getMatchingField(final FlowyEntityField field) {
        if (field.getMatchingPattern() == null ||
                MatchingPattern.EVERYWHERE.equals(field.getMatchingPattern())) {
            return "'%%f_query($%s)%%'".formatted("." + field.getName());
        } else if (MatchingPattern.BEGINNING.equals(field.getMatchingPattern())) {
            return "'f_query($%s)%%'".formatted("." + field.getName());
        } else if (MatchingPattern.END.equals(field.getMatchingPattern())) {
            return "'%%f_query($%s)'".formatted("." + field.getName());
        }

        // Any other pattern matches the bare $.name reference with no wildcards.
        return "$" + "." + field.getName();
    }

    private Step<StepProperties> getJdbcStep(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final int id) {
        final var step = new Step<StepProperties>();
        step.setId(id);
        step.setName(actionType + " " + entity.getName());
        step.setType(StepType.JDBC);

        final var properties = new JdbcStepProperties();
        properties.setAction(getAction(actionType));
        properties.setCredentialName(entity.getCredentialName());
        properties.setQuery(createQuery(entity, actionType));
        // Search returns a list into $.items for the envelope step; every other action returns a
        // single row into $.result.
        properties.setTargetObject(EntityActionType.SEARCH.equals(actionType) ? ITEMS : RESULT);
        properties.setSingleResult(!EntityActionType.SEARCH.equals(actionType));

        step.setProperties(properties);

        return step;
    }

    /**
     * Wraps the write in a try block. java.sql.SQLException is caught by a Groovy step that only
     * records a fixed message in $.handler, and the exception message goes to $.exceptionMessage.
     */
    private Step<StepProperties> getTryCatchStep(
            final FlowyEntity entity,
            final EntityActionType actionType,
            final int id) {
        // init
        final var tryCatchStep = new Step<StepProperties>();
        tryCatchStep.setId(id);
        tryCatchStep.setName("Execute " + entity.getName() + " steps");
        tryCatchStep.setType(StepType.TRY_CATCH);
        final var properties = new TryCatchStepProperties();
        properties.setExceptionMessage("$.exceptionMessage");

        // Try step
        final var tryStep = new NamedSteps();
        tryStep.setName("Try step");
        tryStep.setSteps(List.of(getJdbcStep(entity, actionType, id + 1)));
        properties.setTrySteps(tryStep);

        // Sql exception catch
        final var exceptionCatch = new ExceptionCatch();
        exceptionCatch.setExceptions(List.of("java.sql.SQLException"));

        final var catchStep = new Step<StepProperties>();
        catchStep.setId(id + 2);
        catchStep.setName("Catch step");
        catchStep.setType(StepType.GROOVY);
        final var catchProperties = new LanguageStepProperties();
        catchProperties.setSet(Map.of("$.handler", "'Handling java.sql.SQLException'"));
        catchStep.setProperties(catchProperties);

        exceptionCatch.setSteps(List.of(catchStep));

        properties.setExceptionCatches(List.of(exceptionCatch));

        tryCatchStep.setProperties(properties);

        return tryCatchStep;
    }

    /**
     * Both switch expressions here have no default branch, so adding an EntityActionType constant
     * stops compilation until a case is added.
     */
    private JdbcAction getAction(final EntityActionType type) {
        return switch (type) {
            case CREATE -> JdbcAction.INSERT;
            case UPDATE -> JdbcAction.UPDATE;
            case DELETE -> JdbcAction.DELETE;
            case SEARCH, FIND_BY_ID -> JdbcAction.SELECT;
        };
    }

    private String createQuery(final FlowyEntity entity, final EntityActionType type) {
        return switch (type) {
            case CREATE -> prepareCreateStatement(entity);
            case UPDATE -> prepareUpdateStatement(entity);
            case DELETE -> prepareDeleteStatement(entity);
            case SEARCH -> prepareSearchCondition(entity); // select-query
            case FIND_BY_ID -> prepareGetByIdCondition(entity);
        };
    }

    /**
     * Column and value lists are filled in the same loop, so position n in each refers to the same
     * field. Fields the processor reports as auto-incremented primary keys are left out so the
     * database supplies them.
     */
    private String prepareCreateStatement(final FlowyEntity entity) {
        final var fields = new ArrayList<Field<Object>>();
        final var values = new ArrayList<Field<Object>>();

        entity
                .getFields()
                .stream()
                .filter(entityFieldProcessor::notPrimaryAutoIncrementedKey)
                .forEach(f -> {
                    fields.add(field(f.getName()));
                    values.add(field("$." + f.getName()));
                });

        // Returning * makes the inserted row, including generated keys, the step's single result.
        final InsertResultStep<org.jooq.Record1<Object>> insertInto = context
                .insertInto(table(entity.getName()), fields)
                .values(values)
                .returningResult(field("*"));

        return insertInto.getSQL();
    }

    /**
     * Every non-primary-key field is overwritten with its $.name variable. The HashMap gives no
     * fixed column order in the SET clause.
     */
    private String prepareUpdateStatement(final FlowyEntity entity) {
        final var values = new HashMap<Field<?>, Field<?>>();

        entity
                .getFields()
                .stream()
                .filter(f -> !f.isPrimaryKey())
                .forEach(f -> {
                    values.put(
                            field(f.getName()),
                            field("$." + f.getName()));
                });

        final var primaryKey = entityFieldProcessor.getPrimaryKey(entity.getFields());

        // The WHERE clause is plain text comparing the key column with $.key, so the key name is
        // inserted unquoted.
        return context.update(table(entity.getName()))
                .set(values)
                .where(
                        condition(primaryKey + " = $." + primaryKey))
                .returningResult(field("*"))
                .getSQL();
    }

    /**
     * Delete has no returning clause, unlike create and update, so its result is whatever the JDBC
     * step records for a delete.
     */
    private String prepareDeleteStatement(final FlowyEntity entity) {
        final var primaryKey = entityFieldProcessor.getPrimaryKey(entity.getFields());

        return context.delete(table(entity.getName()))
                .where(primaryKey + " = $." + primaryKey)
                .getSQL();
    }

    private String prepareSearchCondition(final FlowyEntity entity) {
        final var query = context.select()
                .from(table(entity.getName()))
                .where("f_query(%squery)".formatted("$."));

        // The sort column is rendered unquoted so the f_query($.orderField) call appears verbatim.
        // The direction call is appended after the rendered ORDER BY because it cannot be
        // expressed as a jOOQ sort field.
        final var sql = entity.getFields().stream().anyMatch(FlowyEntityField::isSortable) ?
                query.orderBy(field(
                        unquotedName("f_query(%s)".formatted("$.orderField"))))
                        .getSQL()
                        + " f_query(%s)".formatted("$.orderDirection") :
                query.getSQL();

        // Paging is appended as text: size 25 and page 3 give limit 25 offset 50, and page 1 gives
        // offset 0.
        return sql + " limit %1$s offset ((%2$s - 1) * %1$s)".formatted("$.size",
                "$.page");
    }

    /**
     * Selects all columns of the row whose primary key equals $.key, into $.result as a single
     * result.
     */
    private String prepareGetByIdCondition(final FlowyEntity entity) {
        final var primaryKey = entityFieldProcessor.getPrimaryKey(entity.getFields());

        return context
                .select()
                .from(table(entity.getName()))
                .where(primaryKey + " = $." + primaryKey)
                .getSQL();
    }
}

/*
 * Runs a MongoDB operation for a step; the step's action selects find, insert, update, delete or
 * count. Each operation reads its parameters, fills cache references into the query text with
 * prepare, records that text as the debug log, and calls MongodbWrapper with a credential name
 * resolved from the cache. When a target object is set, the outcome (found documents, inserted
 * fields, updated fields, deleted count or count) is written back to StepsCache for the event.
 * Actions without a case fall into the default branch and do nothing.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.FindMongodbParameters;
import at.lorrorix.flowy.core.components.database.MongodbWrapper;
import at.lorrorix.flowy.core.consts.Patterns;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.FindParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.MongodbStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.QueryParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.QueryUpdateParameters;
import at.lorrorix.flowy.core.models.steps.properties.mongodb.UpdateParameters;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.enums.CustomFunction;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@RequiredArgsConstructor
public final class MongodbStepExecutor implements StepExecutor<MongodbStepProperties> {

  /**
   * Key checked by update to decide whether a result is cached, and the only query key copied into
   * that result.
   */
  private static final String ID_FIELD = "_id";
  private final MongodbWrapper mongodbWrapper;
  private final StepsCache stepsCache;
  private final ObjectMapper objectMapper;

  @Override
  public void execute(StepArguments<MongodbStepProperties> stepArguments) {
    switch (stepArguments.getStep().getProperties().getAction()) {
      case FIND -> find(stepArguments);
      case INSERT -> insert(stepArguments);
      case UPDATE -> update(stepArguments);
      case DELETE -> delete(stepArguments);
      case COUNT -> count(stepArguments);
      default -> {
        // Nothing to do
      }
    }
  }

  @Override
  public StepType getType() {
    return StepType.MONGODB;
  }

  /**
   * The wrapper receives isSingleResult and decides the result shape; the result is cached as-is
   * only for a non-empty target object.
   */
  private void find(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    var result =
        mongodbWrapper.find(
            getCredentialName(stepArguments),
            properties.getCollectionName(),
            getFindMongodbParameters(properties, stepArguments),
            properties.isSingleResult());

    if (StringUtils.hasLength(properties.getTargetObject())) {
      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }
  }

  private FindMongodbParameters getFindMongodbParameters(
      MongodbStepProperties properties, StepArguments<MongodbStepProperties> stepArguments) {
    // The cast assumes FIND steps always carry FindParameters.
    var parameters = (FindParameters) properties.getParameters();

    var query =
        prepare(
            stepArguments.getEventEntity().getId(),
            parameters.getQuery());

    // Only the prepared query is logged; skip, limit and sort are prepared but not logged.
    stepArguments.setDebugLog(query);

    var skip =
        parameters.getSkip() != null
            ? prepare(
                stepArguments.getEventEntity().getId(),
                parameters.getSkip())
            : null;

    var limit =
        parameters.getLimit() != null
            ? prepare(
                stepArguments.getEventEntity().getId(),
                parameters.getLimit())
            : null;

    // Sort field and direction are checked separately, so a sort with a field but no direction
    // yields a null direction.
    var sortField =
        parameters.getSort() != null && parameters.getSort().getField() != null
            ? prepare(
                stepArguments.getEventEntity().getId(),
                parameters.getSort().getField())
            : null;

    var sortDirection =
        parameters.getSort() != null && parameters.getSort().getDirection() != null
            ? prepare(
                stepArguments.getEventEntity().getId(),
                parameters.getSort().getDirection())
            : null;

    // The projection is passed unprepared, so any cache reference in it stays literal text.
    return new FindMongodbParameters(
        query, parameters.getProjection(), skip, limit, sortField, sortDirection);
  }

  private void insert(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    var parameters = (QueryUpdateParameters) properties.getParameters();

    var query = prepare(stepArguments.getEventEntity().getId(), parameters.getQueryUpdate());

    stepArguments.setDebugLog(query);

    // Document.parse needs the prepared text to be valid JSON; prepare quotes string values so
    // they parse as single strings.
    var queryUpdateDocument = Document.parse(query);

    mongodbWrapper.insert(
        getCredentialName(stepArguments), properties.getCollectionName(), queryUpdateDocument);

    if (StringUtils.hasLength(properties.getTargetObject())) {
      var result = new HashMap<String, Object>();
      // Every key of the inserted document is copied, with ObjectId values turned into hex strings
      // so the cached map holds plain values.
      queryUpdateDocument
          .keySet()
          .forEach(
              key -> {
                var value = queryUpdateDocument.get(key);
                result.put(
                    key,
                    value instanceof ObjectId
                        ? ((ObjectId) value).toHexString()
                        : queryUpdateDocument.get(key));
              });

      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }
  }

  private void update(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    var parameters = (UpdateParameters) properties.getParameters();

    var queryUpdate = prepare(stepArguments.getEventEntity().getId(), parameters.getQueryUpdate());

    stepArguments.setDebugLog(queryUpdate);

    // Query and update text are prepared separately, and only the update text was logged above.
    var queryDocument =
        Document.parse(prepare(stepArguments.getEventEntity().getId(), parameters.getQuery()));
    var queryUpdateDocument = Document.parse(queryUpdate);

    var response =
        mongodbWrapper.update(
            getCredentialName(stepArguments),
            properties.getCollectionName(),
            queryDocument,
            queryUpdateDocument);

    // A result is cached only when a target is set, at least one document matched, and the query
    // filters on _id.
    if (StringUtils.hasLength(properties.getTargetObject())
        && response.getMatchedCount() > 0
        && queryDocument.containsKey(ID_FIELD)) {
      // Only $set fields are reported; a missing $set gives an empty document, leaving just _id in
      // the result.
      var queryUpdateSet = queryUpdateDocument.get("$set", new Document());
      var result = new HashMap<String, Object>();
      // getObjectId expects _id to hold an ObjectId. For example, query {_id: ObjectId(h)} with
      // update {$set: {name: 'a'}} caches {_id: h, name: 'a'}.
      queryDocument.keySet().stream()
          .filter(k -> k.equals(ID_FIELD))
          .forEach(key -> result.put(key, queryDocument.getObjectId(key).toString()));
      queryUpdateSet
          .keySet()
          .forEach(
              key -> {
                var value = queryUpdateSet.get(key);
                result.put(
                    key,
                    value instanceof ObjectId ? ((ObjectId) value).toHexString() : queryUpdateSet.get(key));
              });

      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }
  }

  private void delete(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    var parameters = (QueryParameters) properties.getParameters();

    var query = prepare(stepArguments.getEventEntity().getId(), parameters.getQuery());

    stepArguments.setDebugLog(query);

    // Unlike insert and update, the prepared query is passed to the wrapper as a string, not
    // parsed here.
    var response =
        mongodbWrapper.delete(getCredentialName(stepArguments), properties.getCollectionName(), query);

    if (StringUtils.hasLength(properties.getTargetObject())) {
      stepsCache.set(
          stepArguments.getEventEntity().getId(), properties.getTargetObject(), response.getDeletedCount());
    }
  }

  private void count(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    var parameters = (QueryParameters) properties.getParameters();

    var query = prepare(stepArguments.getEventEntity().getId(), parameters.getQuery());

    stepArguments.setDebugLog(query);

    var response = mongodbWrapper.count(getCredentialName(stepArguments), properties.getCollectionName(), query);

    if (StringUtils.hasLength(properties.getTargetObject())) {
      stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), response);
    }
  }

  /**
   * The credential name is itself a cache path resolved for the event, so different events can use
   * different credentials.
   */
  private String getCredentialName(StepArguments<MongodbStepProperties> stepArguments) {
    var properties = stepArguments.getStep().getProperties();

    return stepsCache.safeGet(
        stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
  }

  @SneakyThrows
  private String prepare(long eventId, String query) {
    var matcher = Patterns.CACHE_PATH.matcher(query);
    var preparedQuery = query;

    // Each CACHE_PATH match is looked up for the event; a null value leaves that path text
    // untouched.
    while (matcher.find()) {
      var path = matcher.group();
      var value = stepsCache.safeGet(eventId, path, Object.class);
      // The F_QUERY check runs against the original query text. When the path appears wrapped as
      // F_QUERY(path), that whole call is replaced by the value's raw toString, so the value is
      // inserted unquoted as query syntax.
      if (value != null && query.contains(CustomFunction.F_QUERY + "(" + path + ")")) {
        preparedQuery =
            preparedQuery.replace(CustomFunction.F_QUERY + "(" + path + ")", value.toString());
      } else if (value != null) {
        // Other values are inserted by type: a String value O'Brien becomes 'O\'Brien', and a
        // number 5 stays 5.
        if (value instanceof String) {
          // Escape so the value stays a single string literal in the query
          value = "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
        if (value instanceof Map) {
          // Maps are serialised to JSON text, so a nested object lands in the query as an embedded
          // document.
          preparedQuery = preparedQuery.replace(path, objectMapper.writeValueAsString(value));
        } else {
          preparedQuery = preparedQuery.replace(path, value.toString());
        }
      }
    }

    return preparedQuery;
  }
}

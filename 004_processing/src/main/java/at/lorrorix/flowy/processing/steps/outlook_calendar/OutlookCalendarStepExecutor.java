/*
 * Executes Outlook calendar pipeline steps by dispatching on the configured action. AUTH obtains a
 * Microsoft Graph token from stored credentials and saves it per credential name and process;
 * CREATE, LIST, UPDATE and DELETE read that token back and call OutlookCalendar. Each action
 * converts the step's generic fields into its own fields type with Jackson and resolves field
 * values as cache variables under the current event entity id, except a literal days-of-week list.
 * Create and update build the Graph event JSON through prepareBody and its helpers. An AUTH step
 * must therefore have stored an unexpired token for the same credential name and process before
 * the other actions run.
 */
package at.lorrorix.flowy.processing.steps.outlook_calendar;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.entities.StorageEntity;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.StorageValueWrapper;
import at.lorrorix.flowy.core.models.credentials.values.MsGraphApiCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarAuthFields;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarCreateFields;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarDeleteFields;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarListFields;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.outlook_calendar.OutlookCalendarUpdateFields;
import at.lorrorix.flowy.core.repositories.StorageRepository;
import at.lorrorix.flowy.core.services.MsGraphApiAuthService;
import at.lorrorix.flowy.core.steps.outlook_calendar.OutlookCalendar;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.exceptions.TokenExpiredException;
import at.lorrorix.flowy.processing.exceptions.UserNotAuthException;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class OutlookCalendarStepExecutor implements StepExecutor<OutlookCalendarStepProperties> {

  private final StepsCache stepsCache;
  private final OutlookCalendar outlookCalendar;
  private final CredentialsManager credentialsManager;
  private final ObjectMapper objectMapper;
  /**
   * Holds one token row per credential name and process, written by auth and read by getToken.
   */
  private final StorageRepository storageRepository;
  private final MsGraphApiAuthService msGraphApiAuthService;

  @Override
  @SneakyThrows
  public void execute(final StepArguments<OutlookCalendarStepProperties> stepArguments) {
    var outlookCalendarProps = stepArguments.getStep().getProperties();
    // Resolved once here for the four calendar actions; auth resolves the same value again itself.
    var credentialName = stepsCache.safeGet(
        stepArguments.getEventEntity().getId(), outlookCalendarProps.getCredentialName(), String.class);

    switch (outlookCalendarProps.getAction()) {
      case CREATE -> create(stepArguments, credentialName);
      case LIST -> list(stepArguments, credentialName);
      case UPDATE -> update(stepArguments, credentialName);
      case DELETE -> delete(stepArguments, credentialName);
      case AUTH -> auth(stepArguments);
      default -> {
      }
    }
  }

  @Override
  public StepType getType() {
    return StepType.OUTLOOK_CALENDAR;
  }

  /**
   * Resolves the user and optional calendar from the cache and sends the built event body. The
   * response body is stored only when a target object is configured.
   */
  private void create(final StepArguments<OutlookCalendarStepProperties> stepArguments, final String credentialName) {
    OutlookCalendarCreateFields fields =
        objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), OutlookCalendarCreateFields.class);
    var userId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getUserId(), String.class);
    // When no calendar variable is configured, null is passed through to OutlookCalendar instead
    // of doing a cache lookup.
    var calendarId = fields.getCalendarId() == null
        ? null
        : stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getCalendarId(), String.class);

    var event = outlookCalendar.createEvent(
        getToken(credentialName, userId, stepArguments.getEventEntity().getProcess().getId()),
        userId,
        calendarId,
        prepareBody(stepArguments.getEventEntity().getId(), fields));

    if (fields.getTargetObject() != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), event.getBody());
    }
  }

  private void list(final StepArguments<OutlookCalendarStepProperties> stepArguments, final String credentialName) {
    OutlookCalendarListFields fields =
        objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), OutlookCalendarListFields.class);
    var userId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getUserId(), String.class);
    var calendarId = fields.getCalendarId() == null
        ? null
        : stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getCalendarId(), String.class);

    // Unlike create and update, the response body is stored without checking the target object for
    // null.
    stepsCache.set(
        stepArguments.getEventEntity().getId(),
        fields.getTargetObject(),
        outlookCalendar
            .getEvents(
                getToken(credentialName, userId, stepArguments.getEventEntity().getProcess().getId()), userId, calendarId)
            .getBody());
  }

  private void update(final StepArguments<OutlookCalendarStepProperties> stepArguments, final String credentialName) {
    OutlookCalendarUpdateFields fields =
        objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), OutlookCalendarUpdateFields.class);
    var userId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getUserId(), String.class);
    var calendarId = fields.getCalendarId() == null
        ? null
        : stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getCalendarId(), String.class);
    var eventId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getEventId(), String.class);

    // prepareBody takes OutlookCalendarCreateFields, so the update fields type must be assignable
    // to it, and create and update build the same body.
    var event = outlookCalendar.updateEvent(
        getToken(credentialName, userId, stepArguments.getEventEntity().getProcess().getId()),
        userId,
        calendarId,
        eventId,
        prepareBody(stepArguments.getEventEntity().getId(), fields));

    if (fields.getTargetObject() != null) {
      stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), event.getBody());
    }
  }

  private void delete(final StepArguments<OutlookCalendarStepProperties> stepArguments, final String credentialName) {
    OutlookCalendarDeleteFields fields =
        objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), OutlookCalendarDeleteFields.class);
    var userId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getUserId(), String.class);
    var calendarId = fields.getCalendarId() == null
        ? null
        : stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getCalendarId(), String.class);
    var eventId = stepsCache.safeGet(stepArguments.getEventEntity().getId(), fields.getEventId(), String.class);

    outlookCalendar.deleteEvent(
        getToken(credentialName, userId, stepArguments.getEventEntity().getProcess().getId()), userId, calendarId, eventId);
  }

  /**
   * Authenticates with the named MS Graph credentials and upserts the resulting token. An existing
   * row for the same key and process is reused, otherwise a new one is created, so repeated auth
   * steps overwrite rather than duplicate.
   */
  private void auth(final StepArguments<OutlookCalendarStepProperties> stepArguments) {
    var outlookCalendarProps = stepArguments.getStep().getProperties();
    var credentialName =
        stepsCache.safeGet(stepArguments.getEventEntity().getId(), outlookCalendarProps.getCredentialName(), String.class);
    var credentials = credentialsManager.getValues(credentialName, MsGraphApiCredentialValues.class);

    OutlookCalendarAuthFields fields =
        objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), OutlookCalendarAuthFields.class);

    StorageEntity storage = storageRepository
        .findByKeyAndProcessId(credentialName, stepArguments.getEventEntity().getProcess().getId())
        .orElseGet(StorageEntity::new);
    storage.setKey(credentialName);
    storage.setValueWrapper(new StorageValueWrapper(msGraphApiAuthService.auth(credentials)));
    // Expiry is counted from when this step runs: with expiresIn 3600 the token counts as expired
    // one hour later, after which getToken rejects it.
    storage.setExpireOn(OffsetDateTime.now().plusSeconds(fields.getExpiresIn()));
    storage.setProcess(stepArguments.getEventEntity().getProcess());
    storageRepository.save(storage);
  }

  /**
   * A missing row means auth has not stored a token for this credential and process, and it is
   * reported with the user id. A row past its expiry raises TokenExpiredException before any Graph
   * call is made with it.
   */
  private String getToken(final String credentialName, final String userId, final long processId) {

    StorageEntity storage = storageRepository
        .findByKeyAndProcessId(credentialName, processId)
        .orElseThrow(() -> new UserNotAuthException(userId));

    if (storage.getExpireOn().isBefore(OffsetDateTime.now())) {
      throw new TokenExpiredException(credentialName);
    }

    return storage.getValueWrapper().getValue().toString();
  }

  /**
   * Builds the Graph event JSON; the id parameter is the event entity id used as the cache key,
   * not a calendar event id. Map.of rejects null values, so the body, start and end variables must
   * all resolve to non-null strings.
   */
  @SneakyThrows
  private String prepareBody(final long eventId, final OutlookCalendarCreateFields fields) {
    // A HashMap is used at the top level so optional keys can be added and subject may be null.
    var result = new HashMap<String, Object>();

    result.put("subject", stepsCache.safeGet(eventId, fields.getSubject(), String.class));
    result.put(
        "body",
        Map.of(
            "contentType",
            stepsCache.safeGet(eventId, fields.getBody().getContentType(), String.class),
            "content",
            stepsCache.safeGet(eventId, fields.getBody().getContent(), String.class)));

    result.put(
        "start",
        Map.of(
            "dateTime",
            stepsCache.safeGet(eventId, fields.getStart().getDateTime(), String.class),
            "timeZone",
            stepsCache.safeGet(eventId, fields.getStart().getTimeZone(), String.class)));

    result.put(
        "end",
        Map.of(
            "dateTime",
            stepsCache.safeGet(eventId, fields.getEnd().getDateTime(), String.class),
            "timeZone",
            stepsCache.safeGet(eventId, fields.getEnd().getTimeZone(), String.class)));

    // Location, reminder and recurrence are optional, and their keys are left out entirely when
    // not configured.
    if (fields.getLocation() != null) {
      result.put("location", Map.of("displayName", stepsCache.safeGet(eventId, fields.getLocation(), String.class)));
    }

    result.put("attendees", setAttendees(eventId, fields));

    if (fields.getReminderMinutesBeforeStart() != null) {
      result.put("isReminderOn", true);
      // The minutes value is read as a string, and isReminderOn is set only alongside it.
      result.put("reminderMinutesBeforeStart", stepsCache.safeGet(eventId, fields.getReminderMinutesBeforeStart(), String.class));
    }

    if (fields.getRecurrence() != null) {
      result.put("recurrence", getRecurrence(eventId, fields));
    }

    return objectMapper.writeValueAsString(result);
  }

  /**
   * Maps each configured attendee to an emailAddress object with address and name, adding type
   * only when set. getAttendees must be non-null, and address and name must resolve to non-null
   * values because of Map.of.
   */
  private List<Object> setAttendees(final long eventId, final OutlookCalendarCreateFields fields) {
    var attendees = new ArrayList<>();

    fields.getAttendees().forEach(a -> {
      String address = stepsCache.safeGet(eventId, a.getAddress(), String.class);
      String name = stepsCache.safeGet(eventId, a.getName(), String.class);
      var attendee = new HashMap<String, Object>();
      attendee.put("emailAddress", Map.of("address", address, "name", name));

      if (a.getType() != null) {
        attendee.put("type", stepsCache.safeGet(eventId, a.getType(), String.class));
      }

      attendees.add(attendee);
    });

    return attendees;
  }

  /**
   * Builds the recurrence pattern and range; type, interval and daysOfWeek go through Map.of and
   * must not be null.
   */
  @SneakyThrows
  @SuppressWarnings("unchecked")
  private Map<String, Object> getRecurrence(final long eventId, final OutlookCalendarCreateFields fields) {
    String patternType = stepsCache.safeGet(eventId, fields.getRecurrence().getPattern().getType(), String.class);
    String interval = stepsCache.safeGet(eventId, fields.getRecurrence().getPattern().getInterval(), String.class);

    List<String> daysOfWeek;

    // days of week are given either as a cache variable name or as a literal list
    if (fields.getRecurrence().getPattern().getDaysOfWeek() instanceof String cacheVariable) {
      // A string is treated as the name of a cache variable holding the list, read with get rather
      // than safeGet.
      daysOfWeek = stepsCache.get(eventId, cacheVariable, List.class);
    } else {
      // Otherwise the value is cast unchecked, so element types are not verified here.
      daysOfWeek = (List<String>) fields.getRecurrence().getPattern().getDaysOfWeek();
    }

    var recurrence = new HashMap<String, Object>();
    var pattern = Map.of(
        "type",
        patternType,
        "interval",
        interval,
        "daysOfWeek",
        daysOfWeek);
    recurrence.put("pattern", pattern);

    String startDate = stepsCache.safeGet(eventId, fields.getRecurrence().getRange().getStartDate(), String.class);
    String endDate = stepsCache.safeGet(eventId, fields.getRecurrence().getRange().getEndDate(), String.class);

    var range = new HashMap<String, Object>();
    // An end date switches the range type: a start date alone gives {type: noEnd, startDate},
    // while both dates give {type: endDate, startDate, endDate}.
    range.put("type", endDate == null ? "noEnd" : "endDate");
    range.put("startDate", startDate);

    if (endDate != null) {
      range.put("endDate", endDate);
    }

    recurrence.put("range", range);
    return recurrence;
  }

}

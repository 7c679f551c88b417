/*
 * Builds a single-event iCalendar document from the step's properties and stores its text in the
 * steps cache. Every property value is resolved through stepsCache.safeGet against the current
 * event's id. execute fills one VEvent with the mandatory fields, then hands the same event to
 * setParticipants, setAlarm and setRecurrence, which each add to it. Finally it serializes the
 * calendar with Biweekly and writes the string to the target object.
 */
package at.lorrorix.flowy.processing.steps.i_calendar;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.i_calendar.ICalendarStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VAlarm;
import biweekly.component.VEvent;
import biweekly.property.Action;
import biweekly.property.Attendee;
import biweekly.property.Status;
import biweekly.property.Trigger;
import biweekly.util.Frequency;
import biweekly.util.Recurrence;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class ICalendarStepExecutor implements StepExecutor<ICalendarStepProperties> {

    private final StepsCache stepsCache;

    @SuppressWarnings("NullAway")
    @SneakyThrows
    @Override
    public void execute(final StepArguments<ICalendarStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        final var iCal = new ICalendar();
        iCal.setProductId("-//Flowy//Flowy//Flowy Calendar//EN");

        final var event = new VEvent();
        event.setOrganizer(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getOrganizer(), String.class));
        event.setSummary(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getSummary(), String.class));
        if (properties.getDescription() != null) {
            event.setDescription(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getDescription(), String.class));
        }
        // Start and end must resolve to strings that Instant.parse accepts as ISO-8601 instants;
        // anything else throws DateTimeParseException and the step fails before the calendar is
        // written.
        event.setDateStart(Date.from(
            Instant.parse(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getStartTime(), String.class))));
        event.setDateEnd(Date.from(
            Instant.parse(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getEndTime(), String.class))));
        setParticipants(stepArguments, properties, event);
        // Alarm, recurrence, status, URL and location are optional and are only resolved and set
        // when their property is present, while organizer, summary, start, end and participants
        // are read unconditionally.
        if (properties.getAlarm() != null) {
            setAlarm(stepArguments, properties, event);
        }
        if (properties.getRecurrence() != null) {
            setRecurrence(stepArguments, properties, event);
        }
        if (properties.getStatus() != null) {
            event.setStatus(Status.create(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getStatus(), String.class)));
        }
        if (properties.getUrl() != null) {
            event.setUrl(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getUrl(), String.class));
        }
        if (properties.getLocation() != null) {
            event.setLocation(stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getLocation(), String.class));
        }
        iCal.addEvent(event);
        // The whole calendar is rendered to text before anything is stored, so a failure in any
        // earlier line leaves the target object untouched.
        stepsCache.set(stepArguments.getEventEntity().getId(),
            properties.getTargetObject(),
            Biweekly.write(iCal).go());
    }

    @Override
    public StepType getType() {
        return StepType.I_CALENDAR;
    }

    private void setParticipants(final StepArguments<ICalendarStepProperties> stepArguments,
        final ICalendarStepProperties properties,
        final VEvent event) {
        // Each participant becomes one Attendee, with its name and email resolved separately;
        // duplicate entries are added as separate attendees.
        properties.getParticipants().forEach(p -> {
            final var name = stepsCache.safeGet(stepArguments.getEventEntity().getId(), p.getName(), String.class);
            final var email = stepsCache.safeGet(stepArguments.getEventEntity().getId(), p.getEmail(), String.class);

            final var attend = new Attendee(name, email);
            event.addAttendee(attend);
        });
    }

    private void setAlarm(final StepArguments<ICalendarStepProperties> stepArguments,
        final ICalendarStepProperties properties,
        final VEvent event) {
        // The alarm is a display alarm whose trigger is an absolute time parsed the same way as
        // start and end, not an offset from the event start.
        final var alarm = new VAlarm(Action.display(),
            new Trigger(Date.from(Instant.parse(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getAlarm().getAlarmTime(), String.class)))));
        if (properties.getAlarm().getAlarmDescription() != null) {
            alarm.setDescription(
                stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getAlarm().getAlarmDescription(), String.class));
        }

        event.addAlarm(alarm);
    }

    private void setRecurrence(final StepArguments<ICalendarStepProperties> stepArguments,
        final ICalendarStepProperties properties,
        final VEvent event) {
        final var frequency =
            stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getRecurrence().getFrequency(), String.class);
        // The interval is parsed outside the try block, so a non-numeric value surfaces as the
        // plain NumberFormatException rather than the frequency message below.
        final var frequencyInterval = Integer.parseInt(
            stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getRecurrence().getFrequencyInterval(), String.class));
        try {
            // Frequency.valueOf matches the enum constant name exactly, so "WEEKLY" with interval
            // "2" yields a rule repeating every second week, while "weekly" fails and is rethrown
            // below with the list of valid names.
            final var recur = new Recurrence.Builder(Frequency.valueOf(frequency)).interval(frequencyInterval).build();
            event.setRecurrenceRule(recur);
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown frequency '%s'. Supported frequencies are: %s".formatted(frequency,
                Arrays.stream(Frequency.values()).map(Enum::name).toList()));
        }
    }

}

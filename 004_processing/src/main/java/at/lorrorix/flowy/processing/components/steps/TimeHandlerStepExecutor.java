/*
 * Converts time-of-day values kept in the per-event steps cache between ISO time strings and whole
 * minute or second counts, and measures the gap between two times. execute reads the action from
 * the step properties and casts the fields object to the class that action expects. For each
 * convert entry it reads the source value under the event id, runs it through one of the private
 * converters and writes the result to the target path. The executor keeps no state of its own;
 * every input and output goes through StepsCache.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.RoundingType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.TimeDifferenceResultFormat;
import at.lorrorix.flowy.core.models.steps.properties.TimeHandlerStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.DifferenceFields;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.FormattingFields;
import at.lorrorix.flowy.core.models.steps.properties.time_handler.RoundingFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class TimeHandlerStepExecutor implements StepExecutor<TimeHandlerStepProperties> {
    private final StepsCache stepsCache;

    @Override
    public void execute(final StepArguments<TimeHandlerStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final var action = properties.getAction();

        switch (action) {
            case TIME_TO_MINUTES -> {
                // Only this action uses RoundingFields; a fields object of another class here ends
                // in ClassCastException.
                final RoundingFields actionFields = (RoundingFields) properties.getFields();
                actionFields.getConverts().forEach(
                        c -> {
                            // The source is read as a String because timeToMinutes parses it with
                            // LocalTime.parse, so it must look like "08:05" or "08:05:30".
                            final var source = stepsCache.get(stepArguments.getEventEntity().getId(), c.getSourceObject(), String.class);
                            stepsCache.set(stepArguments.getEventEntity().getId(), c.getTargetObject(),
                                    timeToMinutes(source, actionFields.getRoundingType()));
                        }
                );
            }
            case TIME_TO_SECONDS -> {
                final FormattingFields actionFields = (FormattingFields) properties.getFields();
                actionFields.getConverts().forEach(
                        c -> {
                            final var source = stepsCache.get(stepArguments.getEventEntity().getId(), c.getSourceObject(), String.class);
                            stepsCache.set(stepArguments.getEventEntity().getId(), c.getTargetObject(),
                                    timeToSeconds(source));
                        }
                );
            }
            case MINUTES_TO_TIME -> {
                final FormattingFields actionFields = (FormattingFields) properties.getFields();
                actionFields.getConverts().forEach(
                        c -> {
                            // If the cache yields null, unboxing into minutesToTime's int
                            // parameter throws NullPointerException.
                            final var source = stepsCache.get(stepArguments.getEventEntity().getId(), c.getSourceObject(), Integer.class);
                            stepsCache.set(stepArguments.getEventEntity().getId(), c.getTargetObject(),
                                    minutesToTime(source));
                        }
                );
            }
            case SECONDS_TO_TIME -> {
                final FormattingFields actionFields = (FormattingFields) properties.getFields();
                actionFields.getConverts().forEach(
                        c -> {
                            final var source = stepsCache.get(stepArguments.getEventEntity().getId(), c.getSourceObject(), Integer.class);
                            stepsCache.set(stepArguments.getEventEntity().getId(), c.getTargetObject(),
                                    secondsToTime(source));
                        }
                );
            }
            case TIME_DIFFERENCE -> {
                final DifferenceFields actionFields = (DifferenceFields) properties.getFields();
                final var baseTime = stepsCache.get(stepArguments.getEventEntity().getId(), actionFields.getBaseTime(), String.class);
                // Both times use the same ISO form as the conversions, and the type of the stored
                // result depends on the configured format.
                final var compareTime = stepsCache.get(stepArguments.getEventEntity().getId(), actionFields.getCompareTime(), String.class);
                stepsCache.set(stepArguments.getEventEntity().getId(), actionFields.getTargetObject(),
                        calculateTimeDifference(baseTime, compareTime, actionFields.getFormat()));
            }
        }
    }

    @Override
    public StepType getType() {
        return StepType.TIME_HANDLER;
    }

    /**
     * Turns a time into minutes since midnight, with seconds handled by the rounding type. For
     * "08:05:10", DOWN and SMART give 485 and UP gives 486. For "08:05:30", SMART also gives 486
     * because it rounds up from 30 seconds. UP can reach 1440 for times after 23:59:00.
     */
    private int timeToMinutes(@NonNull final String value, @NonNull final RoundingType roundingType) {
        final LocalTime time = LocalTime.parse(value);
        return switch (roundingType) {
            case DOWN -> time.getHour() * 60 + time.getMinute();
            case UP -> time.getHour() * 60 + (time.getMinute() + (time.getSecond() != 0 ? 1 : 0));
            case SMART -> {
                int minutes = time.getMinute();
                if (time.getSecond() >= 30) {
                    minutes++;
                }
                yield time.getHour() * 60 + minutes;
            }
        };
    }

    /**
     * Seconds since midnight, from 0 to 86399; "01:02:03" gives 3600 + 120 + 3 = 3723.
     */
    private int timeToSeconds(@NonNull final String value) {
        final LocalTime time = LocalTime.parse(value);
        return time.getHour() * 3600 + time.getMinute() * 60 + time.getSecond();
    }

    @NonNull
    private String secondsToTime(final int value) {
        // ofSecondOfDay throws DateTimeException outside 0..86399; 3723 formats as "01:02:03",
        // always with seconds.
        return LocalTime.ofSecondOfDay(value).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    @NonNull
    private String minutesToTime(final int value) {
        // Splits minutes into hours and minutes, so 125 becomes LocalTime.of(2, 5) and toString
        // prints "02:05" without seconds; values of 1440 and above, or negative values, throw
        // DateTimeException.
        return LocalTime.of(value / 60, value % 60).toString();
    }

    private Object calculateTimeDifference(@NonNull final String baseTime, @NonNull final String compareTime, @NonNull final TimeDifferenceResultFormat format) {
        final LocalTime base = LocalTime.parse(baseTime);
        final LocalTime compare = LocalTime.parse(compareTime);

        // The absolute value makes argument order irrelevant, and because both are times on one
        // day, 23:00 against 01:00 yields 79200 seconds rather than a wrap-around of 7200.
        final long diffInSeconds = Math.abs(ChronoUnit.SECONDS.between(base, compare));

        return formatResult(diffInSeconds, format);
    }

    /**
     * SECONDS and MINUTES return a Long, with MINUTES truncating, while TIME returns a String;
     * 3725 seconds gives 3725, 62 or "01:02:05".
     */
    private Object formatResult(final long diffInSeconds, @NonNull final TimeDifferenceResultFormat format) {
        return switch (format) {
            case SECONDS -> diffInSeconds;
            case MINUTES -> diffInSeconds / 60;
            case TIME -> {
                // The int cast binds before the division, which is harmless because a same-day
                // difference stays below 86400, so hours never exceed 23 and LocalTime.of accepts
                // them.
                final var hours = (int) diffInSeconds / 3600;
                final var minutes = (int) (diffInSeconds % 3600) / 60;
                final var seconds = (int) diffInSeconds % 60;
                yield LocalTime.of(hours, minutes, seconds).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            }
        };
    }


}

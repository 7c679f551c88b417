/*
 * Input of a cron-triggered event: a condition string and a trigger time without zone offset.
 */
package at.lorrorix.flowy.core.models;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class EventCronInput {

    private String triggerCondition;
    private LocalDateTime triggerTime;

    /**
     * Maps an arbitrary value, such as a deserialized map, onto this class using the given
     * mapper's rules, so how triggerTime is parsed follows that mapper's configuration.
     */
    public static EventCronInput create(final ObjectMapper objectMapper, final Object object) {
        return objectMapper.convertValue(object, EventCronInput.class);
    }
}

/*
 * Transforms raw bytes for a single step keyed by the event id. The source object names the cache
 * entry holding Base64 text, and the target object names where the Base64 of EscCharsWriter's
 * output is stored.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.EscCharsProperties;
import at.lorrorix.flowy.processing.components.EscCharsWriter;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

/**
 * Converts a Base64 payload: decode, pass through EscCharsWriter, re-encode into the target object.
 */
@Component
@RequiredArgsConstructor
public final class EscCharsStepExecutor implements StepExecutor<EscCharsProperties> {

    private final StepsCache stepsCache;

    /**
     * Lets any checked exception raised during the conversion propagate without a throws clause.
     */
    @SneakyThrows
    @Override
    public void execute(final StepArguments<EscCharsProperties> stepArguments) {
        var base64 = stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepArguments.getStep().getProperties()
                .getSourceObject(), String.class);
        // Invalid Base64 throws IllegalArgumentException here, before anything is written to the
        // target.
        byte[] bytes = Base64.getDecoder().decode(base64);
        // A new writer is created for each execution, so no writer instance is reused across steps
        // or threads.
        var result = new EscCharsWriter().write(bytes);


        // Base64 in from the source, Base64 out to the target.
        stepsCache.set(stepArguments.getEventEntity().getId(), stepArguments.getStep().getProperties().getTargetObject(),
                Base64.getEncoder().encodeToString(result));
    }

    @Override
    public StepType getType() {
        return StepType.ESC_CHARS;
    }

}

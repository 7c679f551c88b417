/*
 * Converts a file held in the event's steps cache into a JSON value, a UTF-8 string or a Base64
 * string, as chosen by the step's action, and stores the result under the target path. Each
 * conversion looks the file up by the source path. A missing path yields null when nullIfNotExists
 * is set and otherwise rethrows PathNotFoundException.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.exceptions.CacheFileParsingException;
import at.lorrorix.flowy.core.models.steps.properties.FlowyCacheStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.PathNotFoundException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public final class FlowyCacheStepExecutor implements StepExecutor<FlowyCacheStepProperties> {

    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;

    @Override
    public void execute(final StepArguments<FlowyCacheStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        final Object result = switch (properties.getAction()) {
            case FILE_TO_JSON -> fileToJson(stepArguments.getEventEntity().getId(), properties);
            case FILE_TO_STRING -> fileToString(stepArguments.getEventEntity().getId(), properties);
            case FILE_TO_BASE64 -> fileToBase64(stepArguments.getEventEntity().getId(), properties);
        };
        // The result is stored even when it is null, so a missing source with nullIfNotExists puts
        // null at the target path.
        stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), result);
    }

    @Override
    public StepType getType() {
        return StepType.FLOWY_CACHE;
    }

    @Nullable
    @SuppressWarnings("java:S1452")
    private Object fileToJson(final long eventId, @NonNull final FlowyCacheStepProperties properties) {
        try {
            final var cacheFile = stepsCache.getCacheFile(eventId, properties.getSourceObject());

            try {
                // TypeReference<Object> lets Jackson choose the shape from the content: objects
                // become maps, arrays become lists and scalars become their plain values. Any read
                // failure becomes a CacheFileParsingException, so the nullIfNotExists rule applies
                // only to a missing path.
                return objectMapper.readValue(cacheFile.getFile(), new TypeReference<Object>() {});
            } catch (final Exception e) {
                throw new CacheFileParsingException("File can't be parsed to 'JSON'.");
            }
        } catch (final PathNotFoundException e) {
            if (properties.isNullIfNotExists()) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Nullable
    private String fileToString(final long eventId, @NonNull final FlowyCacheStepProperties properties) {
        try {
            final var cacheFile = stepsCache.getCacheFile(eventId, properties.getSourceObject());

            try {
                // The strict decoder rejects invalid UTF-8 here, because the String constructor
                // below would quietly replace bad bytes with the replacement character; a binary
                // file therefore fails instead of turning into garbled text.
                checkValidString(cacheFile.getFile());

                return new String(cacheFile.getFile(), StandardCharsets.UTF_8);
            } catch (final Exception e) {
                throw new CacheFileParsingException("File can't be parsed to 'string'.");
            }
        } catch (final PathNotFoundException e) {
            if (properties.isNullIfNotExists()) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Nullable
    private String fileToBase64(final long eventId, @NonNull final FlowyCacheStepProperties properties) {
        try {
            final var cacheFile = stepsCache.getCacheFile(eventId, properties.getSourceObject());

            // Base64 output grows by a third, rounded up to whole 4-character groups: 3 bytes
            // become 4 characters and 4 bytes become 8.
            final var base64 = Base64.getEncoder().encodeToString(cacheFile.getFile());
            // The encoded length is checked against the mapper's maximum string length, so a
            // string that Jackson's read limits would reject is refused here with a parsing error.
            final int maxLength = objectMapper.getFactory().streamReadConstraints().getMaxStringLength();
            if (maxLength < base64.length()) {
                throw new CacheFileParsingException("Base64 string exceeds max allowed length");
            }

            return base64;
        } catch (final PathNotFoundException e) {
            if (properties.isNullIfNotExists()) {
                return null;
            } else {
                throw e;
            }
        }

    }

    /**
     * Decodes only to validate: the decoded text is discarded, and a CharacterCodingException
     * signals malformed or unmappable input.
     */
    private void checkValidString(final byte[] bytes) throws CharacterCodingException {
        final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        decoder.decode(ByteBuffer.wrap(bytes));
    }

}

/*
 * Applies one configured action to every source/target pair of the step: each source is read from
 * the event's StepsCache, transformed and written back under the pair's target name. The action is
 * read from the step once per pair, but it is the same for the whole step, so all pairs go through
 * the same transform in list order. Most transforms return strings. Only BASE64_DECODE can store a
 * structured object, such as a map or list parsed from JSON.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.EncoderSourceTarget;
import at.lorrorix.flowy.core.models.steps.properties.EncoderStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
@RequiredArgsConstructor
public final class EncoderStepExecutor implements StepExecutor<EncoderStepProperties> {

    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;

    @Override
    public void execute(final StepArguments<EncoderStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        properties.getConverts().forEach(ec -> {
            // A switch expression over the enum with no default must cover every action, so adding
            // an action fails to compile until a case is added here.
            final var result = switch (properties.getAction()) {
                case URL_ENCODE -> this.urlEncode(stepArguments.getEventEntity().getId(), ec.getSourceObject());
                case URL_DECODE -> this.urlDecode(stepArguments.getEventEntity().getId(), ec.getSourceObject());
                case ENCODE_HTML_SPECIAL_CHARS -> this.htmlEncode(stepArguments.getEventEntity().getId(), ec.getSourceObject());
                case REMOVE_HTML_TAGS -> this.removeHtmlTags(stepArguments.getEventEntity().getId(), ec.getSourceObject());
                case CHANGE_ENCODING -> this.changeEncoding(stepArguments.getEventEntity().getId(), ec);
                case BASE64_ENCODE -> this.base64Encode(stepArguments.getEventEntity().getId(), ec.getSourceObject());
                case BASE64_DECODE -> this.base64Decode(stepArguments.getEventEntity().getId(), ec.getSourceObject());
            };

            stepsCache.set(stepArguments.getEventEntity().getId(), ec.getTargetObject(), result);
        });
    }

    @Override
    public StepType getType() {
        return StepType.ENCODER;
    }

    /**
     * Form-style encoding in UTF-8, where a space becomes "+", e.g. "a b&c" becomes "a+b%26c".
     */
    private String urlEncode(final long eventId, final String sourceObject) {
        var source = stepsCache.get(eventId, sourceObject, String.class);
        return URLEncoder.encode(source, StandardCharsets.UTF_8);
    }

    /**
     * Reverses form encoding, so "+" turns back into a space and "%26" into "&".
     */
    private String urlDecode(final long eventId, final String sourceObject) {
        var source = stepsCache.get(eventId, sourceObject, String.class);
        return URLDecoder.decode(source, StandardCharsets.UTF_8);
    }

    /**
     * Escapes HTML special characters, e.g. "<b>" becomes "&lt;b&gt;".
     */
    private String htmlEncode(final long eventId, final String sourceObject) {
        var source = stepsCache.get(eventId, sourceObject, String.class);
        return HtmlUtils.htmlEscape(source);
    }

    /**
     * Parses the source as an HTML document and keeps only its text nodes, so "<p>a</p><p>b</p>"
     * yields "ab" with no separator added.
     */
    private String removeHtmlTags(final long eventId, final String sourceObject) {
        var source = stepsCache.get(eventId, sourceObject, String.class);
        return Jsoup.parse(source).wholeText();
    }

    /**
     * Re-reads the bytes instead of converting text. The string is encoded with the source charset
     * and those bytes are decoded as the target charset. For example, "é" encoded as UTF-8 gives
     * bytes C3 A9, which decode as ISO-8859-1 to "Ã©". Unknown charset names make Charset.forName
     * throw.
     */
    private String changeEncoding(final long eventId, final EncoderSourceTarget sourceTarget) {
        var source = stepsCache.get(eventId, sourceTarget.getSourceObject(), String.class);

        var buffer = Charset.forName(sourceTarget.getSourceEncoding()).encode(source);
        return Charset.forName(sourceTarget.getTargetEncoding()).decode(buffer).toString();
    }

    /**
     * The source is serialized as JSON before Base64, so a plain string "hi" is encoded with its
     * surrounding quotes.
     */
    @SneakyThrows
    private String base64Encode(final long eventId, final String sourceObject) {
        var source = stepsCache.get(eventId, sourceObject, Object.class);
        return Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(source));
    }

    /**
     * The inverse of base64Encode: the decoded bytes must be valid JSON. They are parsed into
     * plain Jackson types such as maps, lists, strings or numbers, not into a String.
     */
    @SneakyThrows
    private Object base64Decode(final long eventId, final String sourceObject) {
        String source = stepsCache.get(eventId, sourceObject, String.class);
        return objectMapper.readValue(Base64.getDecoder().decode(source), new TypeReference<>() {
        });
    }

}

/*
 * Converts between XML and map-based JSON data in the steps cache with the org.json library.
 * XML_TO_JSON parses an XML string and stores the result as a plain Map. Any other action turns
 * the source into JSON text and stores it rendered as an XML string.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.steps.properties.XmlStepProperties;
import at.lorrorix.flowy.core.steps.xmlstep.XmlAction;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.json.JSONObject;
import org.json.XML;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public final class XmlStepExecutor implements StepExecutor<XmlStepProperties> {
    private final StepsCache stepsCache;
    private final ObjectMapper objectMapper;

    @Override
    public void execute(final StepArguments<XmlStepProperties> stepArguments) {
        final XmlStepProperties properties = stepArguments.getStep().getProperties();

        // Calling equals on the constant makes a null action take the JSON-to-XML branch instead
        // of throwing.
        if (XmlAction.XML_TO_JSON.equals(properties.getAction())) {
            xmlToJson(stepArguments, properties);
        } else {
            jsonToXml(stepArguments, properties);
        }
    }

    @SneakyThrows
    private void jsonToXml(
            final StepArguments<XmlStepProperties> stepArguments,
            final XmlStepProperties properties
    ) {
        final Object source = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getSourceObject(), Object.class);
        // A string source is used as JSON text as is; anything else is serialized by Jackson.
        // JSONObject accepts only a JSON object, so array text such as "[1]" throws JSONException.
        final String json = (source instanceof String s) ? s : objectMapper.writeValueAsString(source);

        JSONObject jsonObject = new JSONObject(json);
        stepsCache.set(
                stepArguments.getEventEntity().getId(),
                properties.getTargetObject(),
                XML.toString(jsonObject)
        );
    }

    private void xmlToJson(
            final StepArguments<XmlStepProperties> stepArguments,
            final XmlStepProperties properties
    ) {
        final String source = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getSourceObject(), String.class);

        JSONObject xmlObject = XML.toJSONObject(source);

        stepsCache.set(
                stepArguments.getEventEntity().getId(),
                properties.getTargetObject(),
                xmlObject.toMap()
        );
    }

    @Override
    public StepType getType() {
        return StepType.XML;
    }
}

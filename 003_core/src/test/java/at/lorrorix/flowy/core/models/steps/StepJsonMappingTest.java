/*
 * Checks the Jackson mapping of process step JSON, using a mapper with the Spring builder's
 * defaults. Each StepType must deserialise its properties into the class named for it in the
 * JsonSubTypes annotation on the properties field of Step. Nested fields, values and config
 * objects must take the class chosen by their action, credential type or service value. Every case
 * is read, written and read again, and the second write must equal the first.
 */
package at.lorrorix.flowy.core.models.steps;

import static org.assertj.core.api.Assertions.assertThat;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.CredentialProperties;
import at.lorrorix.flowy.core.models.steps.properties.MessagingStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TryCatchStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.credential.CreateCredentialFields;
import at.lorrorix.flowy.core.models.steps.properties.messaging.KafkaMessagingStepConfig;
import at.lorrorix.flowy.core.models.steps.properties.pdf.GenerateFields;
import at.lorrorix.flowy.core.models.steps.properties.pdf.PdfStepProperties;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

class StepJsonMappingTest {

    /**
     * Jackson2ObjectMapperBuilder defaults include not failing on unknown properties.
     */
    private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();

    /**
     * Looks up the JsonSubTypes annotation on the properties field of Step by reflection and
     * returns the class registered under the type's enum name; for example PDF finds the entry
     * named PDF. A StepType without an entry throws AssertionError, so adding an enum constant
     * without a subtype fails the tests.
     */
    private static Class<?> declaredClass(final StepType type) throws NoSuchFieldException {
        return Arrays.stream(Step.class.getDeclaredField("properties").getAnnotation(JsonSubTypes.class).value())
                .filter(t -> t.name().equals(type.name()))
                .map(JsonSubTypes.Type::value)
                .findFirst()
                .orElseThrow(() -> new AssertionError("no properties class for " + type));
    }

    private ProcessSteps read(final String stepsJson) throws Exception {
        // The steps array is wrapped as the steps property of a ProcessSteps object.
        return objectMapper.readValue("{\"steps\": " + stepsJson + "}", ProcessSteps.class);
    }

    /**
     * Reads back what it wrote and checks that a second write gives the same JSON.
     */
    private ProcessSteps roundTrip(final ProcessSteps steps) throws Exception {
        // The first write goes into a tree, so the comparison below is between JsonNode trees and
        // not strings, and whitespace does not matter.
        final JsonNode written = objectMapper.valueToTree(steps);
        final ProcessSteps reread = objectMapper.treeToValue(written, ProcessSteps.class);
        // The cast fixes the generic return type of valueToTree so AssertJ compares the trees.
        assertThat((JsonNode) objectMapper.valueToTree(reread)).isEqualTo(written);
        return reread;
    }

    @ParameterizedTest
    @EnumSource(StepType.class)
    void everyStepTypeMapsToItsPropertiesClassAndBack(final StepType type) throws Exception {
        // Runs once for each StepType. An empty properties object must still map for every type.
        final var steps = read("[{\"id\": 1, \"name\": \"step\", \"type\": \"%s\", \"properties\": {}}]".formatted(type));

        final var step = steps.getSteps().get(0);
        assertThat(step.getType()).isEqualTo(type);
        // isExactlyInstanceOf rejects subclasses, so the annotation's class must be the one
        // chosen.
        assertThat(step.getProperties()).isExactlyInstanceOf(declaredClass(type));
        // The class must also survive a write and a second read.
        assertThat(roundTrip(steps).getSteps().get(0).getProperties()).isExactlyInstanceOf(declaredClass(type));
    }

    @Test
    void actionSelectsTheClassOfNestedFields() throws Exception {
        // Four steps, each reaching a different nested choice. PDF with GENERATE picks
        // GenerateFields. CREDENTIAL with CREATE and PAYMENT_SENSE_PAC picks the credential values
        // class. MESSAGING with KAFKA picks the Kafka config. TRY_CATCH nests step lists in try
        // and in catch.
        final var steps = read("""
                [{"id": 1, "name": "pdf", "type": "PDF", "properties": {"action": "GENERATE", "targetObject": "$.pdf",
                   "fields": {"textTemplate": "$.template", "locale": "en"}}},
                 {"id": 2, "name": "credential", "type": "CREDENTIAL", "properties": {"action": "CREATE",
                   "fields": {"type": "PAYMENT_SENSE_PAC", "name": "$.name", "targetObject": "$.id",
                     "values": {"hostUrl": "$.host", "username": "$.user"}}}},
                 {"id": 3, "name": "kafka", "type": "MESSAGING", "properties": {"service": "KAFKA", "credentialName": "k",
                   "message": "'hi'", "config": {"messageKey": "'key'"}}},
                 {"id": 4, "name": "try", "type": "TRY_CATCH", "properties": {
                   "try": {"name": "t", "steps": [{"id": 5, "name": "log", "type": "LOG", "properties": {"message": "x"}}]},
                   "catch": [{"exceptions": ["SQLException"],
                     "steps": [{"id": 6, "name": "uuid", "type": "UUID", "properties": {"targetObject": "$.u"}}]}]}}]
                """);

        // The assertions read the copy after the round trip, so they show the chosen classes
        // survive writing as well as reading.
        final var reread = roundTrip(steps).getSteps();
        // A cast throws ClassCastException, and so fails the test, if Jackson chose another
        // properties class.
        final PdfStepProperties pdf = (PdfStepProperties) reread.get(0).getProperties();
        final GenerateFields generateFields = pdf.getFields();
        assertThat(generateFields.getTextTemplate()).isEqualTo("$.template");
        final var credential = (CredentialProperties) reread.get(1).getProperties();
        assertThat(((CreateCredentialFields) credential.getFields()).getValues())
                .isInstanceOfSatisfying(PaymentSensePacCredentialValues.class, v -> assertThat(v.getHostUrl()).isEqualTo("$.host"));
        assertThat(((MessagingStepProperties) reread.get(2).getProperties()).getConfig())
                .isInstanceOfSatisfying(KafkaMessagingStepConfig.class, c -> assertThat(c.getMessageKey()).isEqualTo("'key'"));
        final var tryCatch = (TryCatchStepProperties) reread.get(3).getProperties();
        // The nested try and catch lists are read as full steps, each keeping its own type.
        assertThat(tryCatch.getTrySteps().getSteps()).extracting(Step::getType).containsExactly(StepType.LOG);
        assertThat(tryCatch.getExceptionCatches().get(0).getSteps()).extracting(Step::getType).containsExactly(StepType.UUID);
    }

    /**
     * Jackson needs the fields property next to its type id; for actions without fields it may be
     * null or any value.
     */
    @Test
    void actionsWithoutFieldsTakeNullOrAnyValue() throws Exception {
        // Three cases with no fields or config to fill: an empty object for the FTP DOWNLOAD
        // fields, null for the MCP GET_TOOLS fields, and null config for the RABBITMQ service.
        final var steps = read("""
                [{"id": 1, "name": "ftp", "type": "FTP", "properties": {"action": "DOWNLOAD", "credentialName": "c",
                   "path": "/a.txt", "targetObject": "$.file", "fields": {}}},
                 {"id": 2, "name": "mcp", "type": "MCP", "properties": {"action": "GET_TOOLS", "credentialName": "c",
                   "targetObject": "$.tools", "fields": null}},
                 {"id": 3, "name": "rabbit", "type": "MESSAGING", "properties": {"service": "RABBITMQ",
                   "credentialName": "c", "message": "'m'", "config": null}}]
                """);

        // Passing means the read and the round trip threw nothing and the equal-JSON check inside
        // roundTrip held, for all three steps.
        assertThat(roundTrip(steps).getSteps()).hasSize(3);
    }

}

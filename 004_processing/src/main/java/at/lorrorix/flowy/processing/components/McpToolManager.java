/*
 * Turns each configured MCP tool of a trigger into a synchronous tool specification. Its input
 * schema is built from the target process's input validation rule, and its call handler starts a
 * process event and waits for the outcome. prepareMcpTool builds the schema once through
 * prepareSchema and prepareProperties, which recurse into nested object rules and included rules
 * and map data types and rule types to JSON Schema keywords. On each call the handler creates an
 * event from the request arguments. startEventListening then polls the processing repository until
 * the event reaches a final status or the configured listening time is used up, and the result is
 * turned into a tool result.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.cache.models.ProcessCache;
import at.lorrorix.flowy.core.cache.models.TriggerMcpCache;
import at.lorrorix.flowy.core.cache.models.ValidationRuleCache;
import at.lorrorix.flowy.core.cache.services.ValidationRuleCacheCoreService;
import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.core.enums.EventStatus;
import at.lorrorix.flowy.core.enums.GenericSubType;
import at.lorrorix.flowy.core.enums.RuleType;
import at.lorrorix.flowy.core.models.RuleField;
import at.lorrorix.flowy.core.trigger_mcp.TriggerMcpTool;
import at.lorrorix.flowy.processing.cache.services.ProcessCacheService;
import at.lorrorix.flowy.processing.exceptions.McpTriggerException;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;
import at.lorrorix.flowy.processing.models.EventMcpResponse;
import at.lorrorix.flowy.processing.repositories.EventProcessingRepository;
import at.lorrorix.flowy.processing.services.EventService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class McpToolManager {

    private final EventService eventService;
    private final ObjectMapper objectMapper;
    /**
     * Supplies the total listening time per tool call through maxTriggerMcpProcessingInMSec.
     */
    private final InstanceSettingManager instanceSettingManager;
    /**
     * Supplies the polling interval, read from the REST trigger settings.
     */
    private final ProcessingGlobalSettingManager globalSettingManager;
    private final EventProcessingRepository eventProcessingRepository;
    private final ProcessCacheService processCacheService;
    private final ValidationRuleCacheCoreService validationRuleCacheService;


    @SuppressWarnings("checkstyle:LineLength")
    public McpServerFeatures.SyncToolSpecification prepareMcpTool(@NonNull final TriggerMcpCache trigger, @NonNull final TriggerMcpTool triggerTool) {
        // The schema is computed here, when the specification is prepared, so later changes to the
        // process or its validation rules reach the tool only when it is prepared again; an
        // unresolvable rule makes this method throw McpTriggerException.
        McpSchema.Tool tool = McpSchema.Tool.builder()
                .name(triggerTool.getName())
                .description(triggerTool.getDescription())
                .inputSchema(prepareSchema(triggerTool.getProcessId()))
                .build();
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler((exchange, request) -> {
                    // Each tool call creates a new event for the tool's process with the raw call
                    // arguments and blocks this handler thread until startEventListening returns.
                    long eventId = eventService.createMcpEvent(trigger, triggerTool.getProcessId(), request.arguments());
                    EventMcpResponse eventMcpResponse = startEventListening(eventId);
                    // Only SUCCESSFUL counts as success; FAILED, PROCESS_INACTIVE and TIMEOUT all
                    // lead to an error result carrying the response's exceptionMessage.
                    if (eventMcpResponse.status().equals(EventStatus.SUCCESSFUL)) {
                        if (eventMcpResponse.output() != null) {
                            try {
                                // The process output is returned as its JSON text, e.g. a map
                                // holding total 3 becomes {"total":3}; if serialization fails the
                                // call is reported as an error.
                                return new McpSchema.CallToolResult(objectMapper.writeValueAsString(eventMcpResponse.output()), false);
                            } catch (JsonProcessingException e) {
                                return new McpSchema.CallToolResult("Failed to serialize output", true);
                            }
                        }
                        // A successful event without output still answers with a non-error result
                        // whose text is SUCCESSFUL.
                        return new McpSchema.CallToolResult("SUCCESSFUL", false);
                    }
                    return new McpSchema.CallToolResult(eventMcpResponse.exceptionMessage(), true);
                })
                .build();
    }

    @NonNull
    private McpSchema.JsonSchema prepareSchema(@NonNull final Long processId) {
        Optional<ProcessCache> processCache = processCacheService.get(processId);
        // Without a cached process, or without an input rule name, the tool gets an object schema
        // with no properties and no required fields.
        if (processCache.isEmpty() || processCache.get().getInputValidationRuleName() == null) {
            return new McpSchema.JsonSchema("object", Map.of(), List.of(), null, null, null);
        }
        Optional<ValidationRuleCache> inputValidationRule = validationRuleCacheService.getOrLoad(processCache.get().getInputValidationRuleName());
        if (inputValidationRule.isEmpty()) {
            // A rule that is named but cannot be loaded is treated as a configuration error
            // instead of falling back to the empty schema.
            throw new McpTriggerException("Not found input validation rule for process " + processId);
        }
        Map<String, Object> properties = prepareProperties(inputValidationRule.get());
        // Required names come only from this rule's own fields; fields pulled in through includes
        // or nested object rules add properties but never enter this list.
        List<String> required = inputValidationRule.get().getFields().stream()
                .filter(RuleField::getIsRequired)
                .map(RuleField::getName)
                .toList();
        return new McpSchema.JsonSchema("object", properties, required, null, null, null);
    }

    @NonNull
    private Map<String, Object> prepareProperties(@NonNull final ValidationRuleCache inputValidationRule) {
        // Keys are field names; Collectors.toMap throws IllegalStateException if two fields of the
        // same rule share a name.
        Map<String, Object> properties = inputValidationRule.getFields().stream()
                .collect(Collectors.toMap(
                        RuleField::getName,
                        field -> {
                            HashMap<Object, Object> element = new HashMap<>();
                            element.put("type", getMcpToolType(field.getDataType()));
                            element.put("description", field.getDescription());
                            field.getRules().forEach(rule -> {
                                // Each field rule becomes one JSON Schema keyword next to type and
                                // description, e.g. MIN_LENGTH with value 3 becomes minLength 3; a
                                // second rule of the same type overwrites the first.
                                element.put(getMcpRuleType(rule.getType()), rule.getValue());
                            });
                            // Object fields with their own rule are described recursively, so
                            // nesting depth follows the rule chain; an object field without a rule
                            // name keeps only type object.
                            if (field.getDataType() == DataType.OBJECT && field.getValidationRuleName() != null) {
                                Optional<ValidationRuleCache> validationRule = validationRuleCacheService.getOrLoad(field.getValidationRuleName());
                                if (validationRule.isEmpty()) {
                                    throw new McpTriggerException("Not found validation rule for the field [%s]".formatted(field.getName()));
                                }
                                element.put("properties", prepareProperties(validationRule.get()));
                            }
                            if (field.getDataType() == DataType.ARRAY) {
                                // Array items are described only by the element type from the
                                // generic sub type; no nested properties are added for object
                                // items.
                                element.put("items", Map.of("type", getMcpArrayType(field.getGenericSubType())));
                            }
                            return element;
                        }
                ));
        if (inputValidationRule.getIncludes() != null && !inputValidationRule.getIncludes().isEmpty()) {
            inputValidationRule.getIncludes().forEach(include -> {
                Optional<ValidationRuleCache> validationRule = validationRuleCacheService.getOrLoad(include);
                if (validationRule.isEmpty()) {
                    throw new McpTriggerException("Not found the included validation rule [%s]".formatted(include));
                }
                // Included rules are expanded recursively and merged after the own fields, so an
                // included field with the same name replaces the own definition.
                properties.putAll(prepareProperties(validationRule.get()));
            });
        }
        return properties;
    }

    @NonNull
    private String getMcpToolType(@NonNull @NotNull final DataType dataType) {
        return switch (dataType) {
            case NUMBER, DOUBLE -> "number";
            case INTEGER, LONG -> "integer";
            case BOOLEAN -> "boolean";
            case STRING -> "string";
            case ARRAY -> "array";
            case OBJECT -> "object";
            // Any data type outside these cases aborts schema building with
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unknown tool type: " + dataType);
        };
    }

    @NonNull
    private String getMcpArrayType(@NonNull @NotNull final GenericSubType subType) {
        return switch (subType) {
            case NUMBER, DOUBLE -> "number";
            case INTEGER -> "integer";
            case BOOLEAN -> "boolean";
            case STRING -> "string";
            case OBJECT -> "object";
            default -> throw new IllegalArgumentException("Unknown tool array type: " + subType);
        };
    }

    @NonNull
    private String getMcpRuleType(@NonNull @NotNull final RuleType ruleType) {
        // Each rule type maps to the matching JSON Schema keyword: length keywords apply to
        // strings, minimum and maximum to numbers, item counts to arrays.
        return switch (ruleType) {
            case MIN_LENGTH -> "minLength";
            case MAX_LENGTH -> "maxLength";
            case MIN_VALUE -> "minimum";
            case MAX_VALUE -> "maximum";
            case MIN_SIZE -> "minItems";
            case MAX_SIZE -> "maxItems";
            case REGEX -> "pattern";
        };
    }

    // Polls the event state until it finishes or the listening time runs out.
    private EventMcpResponse startEventListening(final long eventId) {
        log.debug("MCP TRIGGER start event listening: [{}]", eventId);
        long waitingTimeCounter = 0;
        // The limit and interval are read on every call, so setting changes apply from the next
        // tool call.
        int maxTriggerMcpProcessingInMSec = instanceSettingManager.getInstanceProcessingSetting().getMaxTriggerMcpProcessingInMSec();
        while (maxTriggerMcpProcessingInMSec > waitingTimeCounter) {
            // The last sleep is cut to the remaining time, e.g. a 2500 ms limit with a 1000 ms
            // interval sleeps 1000, 1000 and 500 ms, polling after each sleep.
            long timeToSleep = Math.min(
                    globalSettingManager.getValues().getTriggerRest().getWaitEventTimeInMSec(),
                    maxTriggerMcpProcessingInMSec - waitingTimeCounter
            );
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and listening ends, which is reported as the
                // listening timeout below.
                Thread.currentThread().interrupt();
                break;
            }
            waitingTimeCounter += timeToSleep;
            Optional<EventMcpResponse> eventRestResponseOptional = eventProcessingRepository.findEventMcpResponse(eventId);
            if (eventRestResponseOptional.isEmpty()) {
                // A missing event also ends listening and is reported as the listening timeout.
                break;
            }

            EventMcpResponse mcpResponse = eventRestResponseOptional.get();

            if (EventStatus.SUCCESSFUL.equals(mcpResponse.status()) || EventStatus.FAILED.equals(mcpResponse.status())) {
                return mcpResponse;
            }
            if (EventStatus.PROCESS_INACTIVE.equals(mcpResponse.status())) {
                // For inactive or timed-out processes the sent fields are updated before the built
                // response is returned; SUCCESSFUL and FAILED above are returned as read, without
                // this update.
                eventProcessingRepository.updateSentFields(eventId);
                return new EventMcpResponse(eventId, EventStatus.PROCESS_INACTIVE, null, "Process is inactive");
            }
            if (EventStatus.TIMEOUT.equals(mcpResponse.status())) {
                eventProcessingRepository.updateSentFields(eventId);
                return new EventMcpResponse(eventId, EventStatus.TIMEOUT, null, "Maximum execution time of the process exceeded");
            }
        }
        // Reached when the limit is used up, the thread is interrupted or the event is missing; a
        // limit of 0 or less returns this without any polling.
        return new EventMcpResponse(eventId, EventStatus.TIMEOUT, null, "Maximum event listening time exceeded");
    }
}

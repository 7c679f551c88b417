/*
 * Describes a step that calls an MCP server named by a credential and stores the result at
 * targetObject. The action value is also the type id for fields. The list actions take no fields,
 * while the others each bind a class of their own. Bean validation checks the top-level values and
 * cascades into the chosen fields class when there is one.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.models.steps.StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.mcp.GetPromptMcpStepFields;
import at.lorrorix.flowy.core.models.steps.properties.mcp.ReadResourceMcpStepFields;
import at.lorrorix.flowy.core.models.steps.properties.mcp.RunToolMcpStepFields;
import at.lorrorix.flowy.core.steps.mcp.McpAction;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * The list actions need no fields; RUN_TOOL, READ_RESOURCE and GET_PROMPT carry their own.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class McpStepProperties implements StepProperties {

    /**
     * Its name must match a type name on fields, including the list actions mapped to Object.
     */
    @NotNull
    private McpAction action;

    /**
     * Per the schema, either a cache path or a literal credential name.
     */
    @NotBlank
    @Schema(description = "Supported: cache path, raw value.")
    private String credentialName;

    /**
     * The whole string must be "$." followed by word characters and dots. For example "$.tools"
     * and "$.mcp.result" pass, while "tools" and "$.a-b" fail.
     */
    @NotNull
    @Pattern(regexp = "\\$\\.[\\w.]+", message = "Target object is not valid path")
    private String targetObject;

    @Valid
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "action")
    @JsonSubTypes({
            // The list actions carry no fields. Object.class lets any value, including null, through.
            @JsonSubTypes.Type(value = Object.class, name = "GET_TOOLS"),
            @JsonSubTypes.Type(value = Object.class, name = "GET_LIST_RESOURCES"),
            @JsonSubTypes.Type(value = Object.class, name = "GET_LIST_PROMPTS"),
            @JsonSubTypes.Type(value = RunToolMcpStepFields.class, name = "RUN_TOOL"),
            @JsonSubTypes.Type(value = ReadResourceMcpStepFields.class, name = "READ_RESOURCE"),
            @JsonSubTypes.Type(value = GetPromptMcpStepFields.class, name = "GET_PROMPT")
    })
    @Schema(description = """
            GET_TOOLS: null,
            RUN_TOOL: RunToolMcpStepFields,
            GET_LIST_RESOURCES: null,
            READ_RESOURCE: ReadResourceMcpStepFields,
            GET_LIST_PROMPTS: null,
            GET_PROMPT: GetPromptMcpStepFields
            """)
    private Object fields;

}

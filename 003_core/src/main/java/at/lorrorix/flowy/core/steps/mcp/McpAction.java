/*
 * Names the six request kinds that Mcp offers for every transport.
 */
package at.lorrorix.flowy.core.steps.mcp;

public enum McpAction {
    GET_TOOLS,
    RUN_TOOL,
    GET_LIST_RESOURCES,
    READ_RESOURCE,
    GET_LIST_PROMPTS,
    GET_PROMPT
}

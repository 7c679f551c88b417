/*
 * Names the two message roles, USER and ASSISTANT, that a conversation entry can take.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum ClaudeRole {
    USER,
    ASSISTANT
}

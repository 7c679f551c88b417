/*
 * Names the three message roles, SYSTEM, USER and ASSISTANT, used for chat messages.
 */
package at.lorrorix.flowy.core.enums.steps;

public enum ChatGPTRole {
    SYSTEM,
    USER,
    ASSISTANT
}

package at.lorrorix.flowy.core.models.steps.properties.deepseek;

/**
 * Enumeration of message roles in DeepSeek API.
 */
public enum DeepSeekRole {
    /**
     * A message role is limited to these three constants.
     */
    SYSTEM,
    USER,
    ASSISTANT
}

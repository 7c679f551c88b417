package at.lorrorix.flowy.core.enums.steps;

/**
 * Picks the direction of conversion between JSON and YAML.
 */
public enum YamlAction {
    JSON_TO_YAML,
    YAML_TO_JSON
}

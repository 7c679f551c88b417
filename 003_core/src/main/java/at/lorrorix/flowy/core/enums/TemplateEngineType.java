/*
 * Template engines: Thymeleaf, Mustache, Velocity, Handlebars and Markdown rendering.
 */
package at.lorrorix.flowy.core.enums;

public enum TemplateEngineType {

    THYMELEAF,
    MUSTACHE,
    VELOCITY,
    HANDLEBARS,
    MARKDOWN
}

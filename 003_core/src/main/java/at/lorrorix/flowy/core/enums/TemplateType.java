/*
 * Output formats a template can produce: HTML, LaTeX, JSON, text, XML.
 */
package at.lorrorix.flowy.core.enums;

public enum TemplateType {

    HTML,
    LATEX,
    JSON,
    TEXT,
    XML
}

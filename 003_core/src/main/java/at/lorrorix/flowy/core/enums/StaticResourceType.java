/*
 * Static resource kinds: pictures, stylesheets, scripts, fonts and HTML pages.
 */
package at.lorrorix.flowy.core.enums;

public enum StaticResourceType {

    PICTURE,
    CSS,
    JS,
    FONT,
    HTML
}

package at.lorrorix.flowy.core.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Content types known to flowy; the value is the MIME type string.
 */
@Getter
@RequiredArgsConstructor
public enum MediaType {

    APPLICATION_JSON("application/json"),
    APPLICATION_XML("application/xml"),
    APPLICATION_PDF("application/pdf"),
    IMAGE_GIF("image/gif"),
    IMAGE_JPEG("image/jpeg"),
    IMAGE_PNG("image/png"),
    IMAGE_SVG("image/svg+xml"),
    TEXT_PLAIN("text/plain"),
    TEXT_HTML("text/html");

    private final String value;
}

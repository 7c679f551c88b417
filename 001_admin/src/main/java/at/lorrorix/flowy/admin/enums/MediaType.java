/*
 * Maps three upload content kinds to Spring HTTP media types, so callers can get the matching
 * org.springframework.http.MediaType through getValue().
 */
package at.lorrorix.flowy.admin.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum MediaType {

    APPLICATION_JAVA_ARCHIVE(new org.springframework.http.MediaType("application", "java-archive")),
    TEXT_JAVASCRIPT(new org.springframework.http.MediaType("text", "javascript")),
    TEXT_X_PYTHON(new org.springframework.http.MediaType("text", "x-python"));

    @Getter
    private final org.springframework.http.MediaType value;
}

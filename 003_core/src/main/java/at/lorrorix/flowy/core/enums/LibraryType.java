/*
 * Library languages with the file extension each uses; Groovy libraries are .jar files.
 */
package at.lorrorix.flowy.core.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LibraryType {

    JS(".js"),
    GROOVY(".jar"),
    PYTHON(".py");

    private final String extension;
}

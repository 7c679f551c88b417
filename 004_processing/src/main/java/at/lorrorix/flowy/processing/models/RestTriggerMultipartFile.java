/*
 * Mutable holder for one uploaded file's name, content type, content object and size.
 */
package at.lorrorix.flowy.processing.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public final class RestTriggerMultipartFile {
    String filename;
    String contentType;
    Object content;
    long contentSize;
}

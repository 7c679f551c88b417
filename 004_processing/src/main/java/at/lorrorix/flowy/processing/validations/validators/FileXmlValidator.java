/*
 * Accepts an uploaded file only when its content type string equals application/xml exactly, so a
 * type carrying parameters such as a charset fails; size rules come from FileValidator.
 */
package at.lorrorix.flowy.processing.validations.validators;

import at.lorrorix.flowy.core.enums.DataType;
import at.lorrorix.flowy.processing.models.RestTriggerMultipartFile;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public final class FileXmlValidator extends FileValidator {

  @Override
  public boolean isTypeValid(final Object value) {
    return MediaType.APPLICATION_XML.toString().equals(((RestTriggerMultipartFile) value).getContentType());
  }

  @Override
  public DataType getType() {
    return DataType.FILE_XML;
  }
}

/*
 * Runs OCR as a pipeline step. It reads the image bytes cached under the step's image variable and
 * resolves the language from another cached variable. It then gets a Tesseract instance for that
 * language from TesseractManager and stores the recognized text in the cache under the target
 * object name. Every cache read and write is keyed by the current event entity id.
 */
package at.lorrorix.flowy.processing.steps.ocr;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.OcrLanguage;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.OcrStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public final class OcrStepExecutor implements StepExecutor<OcrStepProperties> {

  private final TesseractManager tesseractManager;
  private final StepsCache stepsCache;

  @Override
  @SneakyThrows
  public void execute(final StepArguments<OcrStepProperties> stepArguments) {
    var ocrProps = stepArguments.getStep().getProperties();

    // Get image from cache
    CacheFile image = stepsCache.getCacheFile(stepArguments.getEventEntity().getId(), ocrProps.getImage());

    var inputStream = new ByteArrayInputStream(image.getFile());

    // get language and initialize tesseract
    var language = getLanguage(stepArguments.getEventEntity().getId(), ocrProps.getLanguage());
    var tesseract = tesseractManager.getTesseract(language);

    // Do OCR
    String result = tesseract.doOCR(ImageIO.read(inputStream));

    // Save result on cache
    stepsCache.set(stepArguments.getEventEntity().getId(), ocrProps.getTargetObject(), result);
  }

  @Override
  public StepType getType() {
    return StepType.OCR;
  }

  /**
   * Reads the language name from the event's cache rather than using the property value directly.
   */
  private OcrLanguage getLanguage(final long eventEntityId, final String languageVariable) {
    var languageName = stepsCache.safeGet(eventEntityId, languageVariable, String.class);
    try {
      // A null lookup falls back to English; otherwise the name is upper-cased to match the enum
      // constant, so "en" becomes EN.
      return languageName == null ? OcrLanguage.EN : OcrLanguage.valueOf(languageName.toUpperCase());
    } catch (IllegalArgumentException e) {
      // valueOf rejects unknown names, and the rethrown message lists every supported constant in
      // lower case.
      throw new IllegalArgumentException(
          "Unknown language '%s'. Supported languages are: %s".formatted(
              languageName, Arrays.stream(OcrLanguage.values()).map(l -> l.name().toLowerCase()).toList()));
    }
  }

}

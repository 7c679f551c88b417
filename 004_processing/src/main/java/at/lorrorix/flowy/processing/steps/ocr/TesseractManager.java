package at.lorrorix.flowy.processing.steps.ocr;

import at.lorrorix.flowy.core.enums.steps.OcrLanguage;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.util.LoadLibs;

import org.springframework.stereotype.Component;

// Manages Tesseract instances per thread and language to ensure thread safety
@Component
public class TesseractManager {

  // Each thread gets its own map of language->Tesseract instance
  private final ThreadLocal<Map<OcrLanguage, ITesseract>> threadLocalTesseracts =
      ThreadLocal.withInitial(ConcurrentHashMap::new);

  /**
   * Returns the calling thread's instance for this language and creates it on first use, so each
   * thread builds at most one per language.
   */
  public ITesseract getTesseract(final OcrLanguage language) {
    var tesseracts = threadLocalTesseracts.get();

    return tesseracts.computeIfAbsent(language, this::createTesseract);
  }

  @PreDestroy
  public void cleanup() {
    threadLocalTesseracts.remove();
  }

  @SneakyThrows
  private ITesseract createTesseract(final OcrLanguage language) {
    var tesseract = new Tesseract();

    // Runs for every new instance, so resources are extracted once per thread and language.
    File tessDataFolder = LoadLibs.extractTessResources("tesseract");
    // Without bundled language data, the installed Tesseract's data is used (TESSDATA_PREFIX, else
    // the Debian tesseract-ocr folder); missing data must not reach the native call, which crashes.
    if (!new File(tessDataFolder, language.getValue() + ".traineddata").exists()) {
      tessDataFolder = new File(System.getenv().getOrDefault("TESSDATA_PREFIX", "/usr/share/tesseract-ocr/5/tessdata"));
    }
    if (!new File(tessDataFolder, language.getValue() + ".traineddata").exists()) {
      throw new IllegalStateException("No Tesseract data for language [%s] in %s".formatted(language.getValue(), tessDataFolder));
    }
    tesseract.setDatapath(tessDataFolder.getAbsolutePath());

    tesseract.setLanguage(language.getValue());

    return tesseract;
  }

}

/*
 * Compresses or decompresses zip archives held as cache files in the steps cache. When the action
 * is COMPRESS, the archive already cached under the target key is read. Its entries are copied
 * into a new archive, the entries described by the step fields are appended, and the new bytes are
 * stored back under the same key. Any other action reads the archive from the source key. It
 * stores a list of maps under the target key, one per entry, each holding the entry's name, its
 * folder path and a cache file with its bytes.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.ZipAction;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.steps.properties.ZipElement;
import at.lorrorix.flowy.core.models.steps.properties.ZipStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.zip.CompressZipFields;
import at.lorrorix.flowy.core.models.steps.properties.zip.DecompressZipFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.CacheFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class ZipStepExecutor implements StepExecutor<ZipStepProperties> {

  private final CacheFileService cacheFileService;
  private final StepsCache stepsCache;

  /**
   * SneakyThrows lets the IOException thrown by compress and decompress escape without a throws
   * clause on execute.
   */
  @SneakyThrows
  @Override
  public void execute(final StepArguments<ZipStepProperties> stepArguments) {
    // Any action other than COMPRESS, including null, leads to decompression.
    if (ZipAction.COMPRESS.equals(stepArguments.getStep().getProperties().getAction())) {
      compress(stepArguments);
    } else {
      decompress(stepArguments);
    }
  }

  @Override
  public StepType getType() {
    return StepType.ZIP;
  }

  private void compress(final StepArguments<ZipStepProperties> stepArguments) throws IOException {
    final ZipStepProperties properties = stepArguments.getStep().getProperties();

    // The step appends to the archive already cached under the target key. If nothing is cached
    // there, readContent returns an empty array, which ZipInputStream reads as an archive with no
    // entries.
    final byte[] content = readContent(stepArguments, properties.getTargetObject());
    // The fields must be the compress variant when the action is COMPRESS; a different type throws
    // ClassCastException here.
    final CompressZipFields fields = (CompressZipFields) properties.getFields();

    final var byteArrayOutputStream = new ByteArrayOutputStream();
    // Closing the ZipOutputStream at the end of this block writes the archive's central directory.
    // For that reason toByteArray is only read after the block; reading it earlier would give an
    // incomplete archive.
    try (final var zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
        final var zipInputStream = new ZipInputStream(new ByteArrayInputStream(content))) {
      transferTo(zipInputStream, zipOutputStream);
      // ZipOutputStream rejects a repeated entry name with a ZipException, so an appended entry
      // must not share a name with one copied from the existing archive.
      fields.getEntries().forEach(zipElement -> writeEntry(stepArguments, zipElement, zipOutputStream));
    }
    stepsCache.setFile(
        stepArguments.getEventEntity().getId(),
        stepArguments.getStepLogId(),
        properties.getTargetObject(),
        null,
        byteArrayOutputStream.toByteArray());
  }

  private void decompress(final StepArguments<ZipStepProperties> stepArguments) throws IOException {
    final ZipStepProperties properties = stepArguments.getStep().getProperties();
    final DecompressZipFields fields = (DecompressZipFields) properties.getFields();

    final byte[] content = readContent(stepArguments, fields.getSourceObject());

    final var entries = new ArrayList<Map<String, Object>>();
    try (final var zipInputStream = new ZipInputStream(new ByteArrayInputStream(content))) {
      ZipEntry zipEntry;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        final var entry = new HashMap<String, Object>();
        // Splits on both slash and backslash. For example, "docs/a/b.txt" gives the path "docs/a/"
        // on a system whose separator is "/" and the name "b.txt". A directory entry "docs/"
        // splits to just ["docs"] because split drops trailing empty strings, so it is listed with
        // the name "docs", an empty path and empty content.
        final String[] pathParts = zipEntry.getName().split("[/\\\\]");

        final var path = new StringBuilder();
        for (int i = 0; i < pathParts.length - 1; i++) {
          path.append(pathParts[i]).append(File.separator);
        }
        final String name = pathParts[pathParts.length - 1];
        entry.put("name", name);
        entry.put("path", path.toString());
        entry.put(
            "content",
            cacheFileService.createCacheFile(
                stepArguments.getStepLogId(), null, name, zipInputStream.readAllBytes()));
        entries.add(entry);
      }
    }
    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), entries);
  }

  private byte[] readContent(
      final StepArguments<ZipStepProperties> stepArguments, final String path) {
    final CacheFile cacheFile =
        stepsCache.safeGet(stepArguments.getEventEntity().getId(), path, CacheFile.class);
    // A missing cache value is treated as empty content. In compress this means an empty source
    // archive; in writeEntry it means an entry with zero bytes.
    return cacheFile == null ? new byte[0] : cacheFile.getFile();
  }

  @SneakyThrows
  private void writeEntry(
      final StepArguments<ZipStepProperties> stepArguments,
      final ZipElement zipElement,
      final ZipOutputStream zipOutputStream) {
    // The path and the name are both cache keys resolved to strings. A null path becomes "", so
    // the entry name still starts with the separator. For example, the name "a.txt" becomes
    // "/a.txt" where the separator is "/".
    final String path =
        zipElement.getPath() == null
            ? ""
            : stepsCache.safeGet(
                stepArguments.getEventEntity().getId(), zipElement.getPath(), String.class);

    final String name =
        stepsCache.safeGet(
            stepArguments.getEventEntity().getId(), zipElement.getName(), String.class);

    // The name is built with the platform's File.separator, so the same step produces different
    // entry names on systems with different separators.
    final var zipEntry = new ZipEntry(path + File.separator + name);

    final byte[] entryContent = readContent(stepArguments, zipElement.getContent());
    // The declared size has to match the number of bytes written. Otherwise closeEntry throws a
    // ZipException for a deflated entry.
    zipEntry.setSize(entryContent.length);

    zipOutputStream.putNextEntry(zipEntry);
    zipOutputStream.write(entryContent);
    zipOutputStream.closeEntry();
  }

  /**
   * Copies each entry of the input archive into the output, reusing the input's ZipEntry metadata,
   * until getNextEntry returns null. The caller owns both streams and closes them.
   */
  public void transferTo(final ZipInputStream in, final ZipOutputStream out)
      throws IOException {
    ZipEntry entry;
    while ((entry = in.getNextEntry()) != null) {
      out.putNextEntry(entry);
      out.write(in.readAllBytes());
      out.closeEntry();
    }
  }
}

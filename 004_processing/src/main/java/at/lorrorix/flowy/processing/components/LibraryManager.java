/*
 * Mirrors active library artifacts from the repository into a local directory. At startup it
 * resolves the directory, either from the properties or as a "libraries" folder under the instance
 * app directory, and then syncs. Each sync loads active libraries that have an artifact and
 * creates the directory when it is missing. It deletes every regular file, at any depth, whose
 * name is not a library's name plus its type extension. It then writes every library modified
 * after the previous sync started.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.instance.components.InstanceDirectory;
import at.lorrorix.flowy.core.projections.LibraryProj;
import at.lorrorix.flowy.core.repositories.LibraryRepository;
import at.lorrorix.flowy.processing.FlowyProcessingProperties;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
public class LibraryManager {

  private final LibraryRepository libraryRepository;
  private final FlowyProcessingProperties properties;
  private final InstanceDirectory instanceDirectory;

  @Getter
  private String librariesDir;
  /**
   * This is null until the first sync finishes, so the first sync writes every library.
   */
  private OffsetDateTime lastSync;

  @PostConstruct
  private void init() {
    librariesDir = properties.getLibrary().getDir() != null
        ? properties.getLibrary().getDir()
        : instanceDirectory.getAppDir() + File.separator + "libraries";

    sync();
  }

  public void sync() {
    // The start time is recorded rather than the end time, so a library modified during a sync is
    // written again by the next one.
    final var syncStart = OffsetDateTime.now();
    final var libraries = libraryRepository.findByStatusAndArtifactIsNotNull(ActiveStatus.ACTIVE);
    sync(libraries);
    // This is set only after a successful sync. If a sync throws, the next one retries with the
    // old time.
    lastSync = syncStart;
  }

  @SneakyThrows
  private void sync(final List<LibraryProj> libraries) {
    final var libraryDir = Path.of(librariesDir);
    if (Files.notExists(libraryDir)) {
      log.debug("Libraries directory was created");
      Files.createDirectories(libraryDir);
    }

    // files without a matching active library are removed
    try (final var paths = Files.walk(libraryDir)) {
      paths
          .filter(Files::isRegularFile)
          .forEach(file -> {
            final var libraryName = file.getFileName().toString();
            if (libraries.stream().noneMatch(l -> libraryName.equals(l.getName() + l.getType().getExtension()))) {
              delete(file);
            }
          });
    }

    // only libraries changed since the last sync are written again
    libraries.forEach(l -> {
      // isAfter is strict, so a library whose modification time equals lastSync is not rewritten.
      if (lastSync == null || l.getModifiedOn().isAfter(lastSync) ) {
        update(l);
      }
    });
  }

  @SneakyThrows
  private void delete(final Path jarPath) {
    try {
      Files.deleteIfExists(jarPath);
      log.info("LIBRARY [{}] was deleted", jarPath);
    } catch (final FileSystemException exception) {
      log.error("Library remove error", exception);
    }
  }

  @SneakyThrows
  private void update(final LibraryProj library) {
    final var extension = library.getType().getExtension();
    final var libraryPath = Paths.get(librariesDir + File.separator + library.getName() + extension);
    // Both branches write the same bytes, because Files.write with no options creates or truncates
    // the file. Only the log message differs.
    if (Files.notExists(libraryPath)) {
      Files.write(libraryPath, library.getArtifact());
      log.info("LIBRARY [{}] was added", libraryPath);
    } else {
      Files.write(libraryPath, library.getArtifact());
      log.info("LIBRARY [{}] was updated", libraryPath);
    }
  }

}

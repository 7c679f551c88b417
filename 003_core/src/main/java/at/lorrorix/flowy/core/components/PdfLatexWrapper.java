/*
 * Compiles a LaTeX source to PDF by writing it to a fresh temporary folder and running the
 * configured command there with a time limit. On success it returns the PDF bytes. On failure it
 * reads the reason from the LaTeX log, or from the captured console output when no log exists. The
 * folder is deleted whether or not compilation succeeds.
 */
package at.lorrorix.flowy.core.components;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Compiles a LaTeX document to PDF with the pdflatex program, in a temporary folder that is
 * removed afterwards. A failed run throws with the reason taken from the LaTeX log.
 */
@Slf4j
@Component
public class PdfLatexWrapper {

    /**
     * Base name shared by the .tex input and the .pdf and .log files that LaTeX writes next to it.
     */
    private static final String FILE_NAME = "document";

    /**
     * Program to run, from configuration, defaulting to pdflatex found on the PATH.
     */
    @Value("${flowy.latex.command:pdflatex}")
    private String command;

    /**
     * Longest wait for one compilation before the process is killed.
     */
    @Value("${flowy.latex.timeout-seconds:60}")
    private long timeoutSeconds;

    @SneakyThrows
    public byte[] compileLatex(final String content) {
        // A new folder on each call keeps concurrent compilations from overwriting each other's
        // files.
        final Path directory = Files.createTempDirectory("flowy-latex");
        try {
            Files.writeString(directory.resolve(FILE_NAME + ".tex"), content, StandardCharsets.UTF_8);

            // The flags stop LaTeX from waiting for input, make it stop at the first error, put
            // file and line in error messages, and block shell commands run from the document.
            final var process = new ProcessBuilder(command, "-interaction=nonstopmode", "-halt-on-error",
                    "-file-line-error", "-no-shell-escape", FILE_NAME + ".tex")
                    .directory(directory.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(directory.resolve("output.txt").toFile())
                    .start();

            // waitFor returns false on timeout; the process is then killed and the call fails, and
            // the finally block still removes the folder.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("LaTeX compilation timed out after " + timeoutSeconds + " seconds");
            }

            final Path pdf = directory.resolve(FILE_NAME + ".pdf");
            // A zero exit code is not enough on its own, so the PDF file must also exist.
            if (process.exitValue() != 0 || !Files.exists(pdf)) {
                final Path logFile = directory.resolve(FILE_NAME + ".log");
                // ISO-8859-1 maps every byte to a character, so reading the log cannot fail on
                // bytes that are not valid UTF-8.
                final var log = Files.exists(logFile) ?
                        Files.readString(logFile, StandardCharsets.ISO_8859_1) :
                        Files.readString(directory.resolve("output.txt"), StandardCharsets.ISO_8859_1);
                throw new IllegalStateException(LatexErrorParser.extractReason(log));
            }

            return Files.readAllBytes(pdf);
        } finally {
            // Runs on success, failure and timeout alike.
            deleteDirectory(directory);
        }
    }

    private void deleteDirectory(final Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse path order lists files before their parent folders, so each folder is empty
            // when it is deleted; single failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            log.warn("Could not delete LaTeX folder [{}]", directory, e);
        }
    }
}

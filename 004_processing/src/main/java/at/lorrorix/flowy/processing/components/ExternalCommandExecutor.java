/*
 * Runs an external command and returns its exit code, its stdout bytes and its stderr decoded as
 * UTF-8. The public method starts the process and hands it to the private one. That method uses a
 * two-thread pool: one thread drains stderr and the other reads stdout, while the calling thread
 * writes any input to stdin. The stdout read and the process exit are each bounded separately by
 * the timeout in milliseconds, so the total wait can approach twice that value. The finally block
 * cancels the read, shuts down the pool and kills the process if it is still running.
 */
package at.lorrorix.flowy.processing.components;

import at.lorrorix.flowy.processing.models.ExternalCommandResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public final class ExternalCommandExecutor {

  @SneakyThrows
  public ExternalCommandResult execute(final @NonNull String command, final byte[] input, final long timeout) {
    // Runtime.exec(String) splits the command on whitespace, with no shell involved, so quotes and
    // pipes are passed through as plain arguments.
    final var process = Runtime.getRuntime().exec(command);
    return execute(process, input, timeout);
  }

  @SneakyThrows
  private ExternalCommandResult execute(final Process process, final byte[] input, final long timeout) {
    final var executor = Executors.newFixedThreadPool(2);
    Future<?> future = null;
    try {
      // stderr is drained concurrently so that the process never blocks on a full pipe
      final Future<byte[]> errorFuture = executor.submit(() -> {
        try (final var errorStream = process.getErrorStream()) {
          return errorStream.readAllBytes();
        } catch (final IOException e) {
          return new byte[0];
        }
      });
      if (input != null) {
        // Closing stdin after writing signals end of input, which commands that read until EOF
        // need before they produce output. When input is null, stdin is not written or closed
        // here.
        try (final var outputStream = process.getOutputStream()) {
          outputStream.write(input);
          outputStream.flush();
        }
      }

      // stdout is read on a separate thread so that the read can be bounded by the timeout
      final byte[] result;
      try (final var inputStream = process.getInputStream()) {
        future = executor.submit(() -> {
          try {
            return inputStream.readAllBytes();
          } catch (final IOException e) {
            return new byte[0];
          }
        });
        try {
          // The TimeoutException is rethrown with a message and escapes undeclared through
          // @SneakyThrows. The finally block then kills the process.
          result = (byte[]) future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (final TimeoutException e) {
          future.cancel(true);
          throw new TimeoutException("Process timed out after %s ms".formatted(timeout));
        }
      }

      // This wait uses a fresh timeout. Once stdout has reached EOF, the process has usually
      // finished or is about to.
      if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new TimeoutException("Process timed out after %s ms".formatted(timeout));
      }

      final var exitCode = process.exitValue();

      // Read errors on stderr yield an empty array, so err is then an empty string rather than an
      // exception.
      final byte[] errors = errorFuture.get();
      final var err = new String(errors, StandardCharsets.UTF_8);

      return new ExternalCommandResult(exitCode, result, err);
    } finally {
      if (future != null) {
        future.cancel(true);
      }
      executor.shutdownNow();
      if (process.isAlive()) {
        process.destroyForcibly();
      }
    }
  }

}

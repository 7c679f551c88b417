package at.lorrorix.flowy.processing.components;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

/**
 * Renders the full stack trace of an exception, with its causes, as the text stored on events and
 * step logs.
 */
@Component
public class StackTraceWriter {

    public String getStackTrace(final Throwable throwable) {
        final var stringWriter = new StringWriter();
        try (final var printWriter = new PrintWriter(stringWriter)) {
            throwable.printStackTrace(printWriter);
        }
        return stringWriter.toString();
    }
}

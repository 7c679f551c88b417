/*
 * Spring Boot entry point that, once the context has started, runs the configured command through
 * CommandService. The flowy.show-error-stacktrace setting decides whether a failure surfaces with
 * its stack trace or only as a logged message.
 */
package at.lorrorix.flowy.cli;

import at.lorrorix.flowy.cli.services.CommandService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@RequiredArgsConstructor
public class FlowyCliApplication implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(FlowyCliApplication.class);
    private final CommandService commandService;
    private final FlowyCliProperties properties;

    public static void main(final String[] args) {
        SpringApplication.run(FlowyCliApplication.class, args);
    }

    @Override
    public void run(final String[] args) {
        // When true, any exception leaves run, including checked ones that execute rethrows, and
        // Spring Boot reports it. Otherwise only the message is logged and run returns normally.
        if (properties.getShowErrorStacktrace()) {
            commandService.execute();
        } else {
            try {
                commandService.execute();
            } catch (Exception exception) {
                log.error("Exception: " + exception.getMessage());
            }
        }
    }
}

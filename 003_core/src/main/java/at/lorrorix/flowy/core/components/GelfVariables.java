/*
 * At startup, walks every Logback logger's appenders and adds instance-id and environment-name
 * static fields to the encoder of each GELF HTTP or UDP appender. The values are read once, when
 * the bean is initialised. Later setting changes and appenders attached afterwards are therefore
 * not covered.
 */
package at.lorrorix.flowy.core.components;

import at.lorrorix.flowy.core.globalsettings.components.FrontendGlobalSettingManager;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;

import ch.qos.logback.classic.LoggerContext;

import de.siegmar.logbackgelf.GelfEncoder;
import de.siegmar.logbackgelf.GelfHttpAppender;
import de.siegmar.logbackgelf.GelfUdpAppender;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Adds with the help of {@link InstanceIdManager} and {@link FrontendGlobalSettingManager}
 * values to Gelf variables.
 */
@RequiredArgsConstructor
@Component
public final class GelfVariables {
    private final FrontendGlobalSettingManager frontendGlobalSettingManager;
    private final InstanceIdManager instanceIdManager;

    @PostConstruct
    private void configure() {
        // The cast requires SLF4J to be bound to Logback; the logger list holds only the loggers
        // created up to this point.
        final var context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLoggerList().forEach(logger -> {
            final var iterator = logger.iteratorForAppenders();
            while (iterator.hasNext()) {
                final var appender = iterator.next();
                if (appender instanceof GelfHttpAppender gelfHttpAppender) {
                    // The encoder is cast to GelfEncoder, so both appender kinds must be
                    // configured with that encoder.
                    final var encoder = (GelfEncoder) gelfHttpAppender.getEncoder();
                    setStaticField(encoder);
                }
                if (appender instanceof GelfUdpAppender gelfUdpAppender) {
                    final var encoder = (GelfEncoder) gelfUdpAppender.getEncoder();
                    setStaticField(encoder);
                }
            }
        });
    }

    private void setStaticField(final GelfEncoder gelfEncoder) {
        gelfEncoder.addStaticField("instance-id", instanceIdManager.getInstanceId());
        // The environment name comes from the frontend global settings as they stand at this call.
        gelfEncoder.addStaticField("environment-name", frontendGlobalSettingManager.getValues().getEnvironmentName());
    }
}

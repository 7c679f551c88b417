/*
 * Collects every FtpActionExecutor bean into a map keyed by the credential type each executor
 * reports, so the FTP step can pick the executor that matches a credential.
 */
package at.lorrorix.flowy.processing.steps.ftp;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.processing.steps.ftp.action_executors.FtpActionExecutor;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class FtpOperationsConfig {

    @Bean
    Map<ProcessCredentialType, FtpActionExecutor> configFtpOperationExecutors(final List<FtpActionExecutor> operations) {
        final Map<ProcessCredentialType, FtpActionExecutor> executors = new EnumMap<>(ProcessCredentialType.class);
        // If two executors report the same type, the one later in the list replaces the earlier
        // one.
        operations.forEach(executor -> executors.put(executor.getType(), executor));
        return executors;
    }
}

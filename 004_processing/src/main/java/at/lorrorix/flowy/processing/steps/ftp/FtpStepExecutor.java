/*
 * Runs an FTP step. It finds the named credential among FTP and SFTP credentials, rejects an
 * inactive one and resolves the remote path from the event's cache. It then picks the action
 * executor registered for the credential's type and dispatches on the step's action. Results are
 * written to the steps cache under the target object. If DELETE, MAKE_DIRECTORY or RENAME throws
 * an FtpException, false is written there first and the exception is then rethrown.
 */
package at.lorrorix.flowy.processing.steps.ftp;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.exceptions.CacheFileCastException;
import at.lorrorix.flowy.core.exceptions.CacheObjectCastException;
import at.lorrorix.flowy.core.exceptions.SecurityManagerException;
import at.lorrorix.flowy.core.models.steps.properties.FtpStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.ftp.RenameFtpStepFields;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.steps.ftp.action_executors.FtpActionExecutor;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class FtpStepExecutor implements StepExecutor<FtpStepProperties> {
    private final StepsCache stepsCache;
    private final ProcessCredentialCacheService processCredentialCacheService;
    /**
     * The map built by FtpOperationsConfig, with one executor per credential type.
     */
    private final Map<ProcessCredentialType, FtpActionExecutor> operationsExecutors;

    /**
     * Lets checked exceptions thrown by the action executors propagate unchecked.
     */
    @SneakyThrows
    @Override
    public void execute(final StepArguments<FtpStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();

        // The credential is looked up by the raw name in the properties, while the path is
        // resolved through the cache.
        final var processCredential = findProcessCredential(properties.getCredentialName());
        final var path = stepsCache.nonNullSafeGet(
                stepArguments.getEventEntity().getId(),
                properties.getPath(),
                String.class
        );

        // If no executor is registered for the credential's type, this is null and the action call
        // below throws a NullPointerException.
        final FtpActionExecutor operationsExecutor = operationsExecutors.get(processCredential.getType());

        switch (stepArguments.getStep().getProperties().getAction()) {
            // The cached file is named after the last path segment, so "/in/data/report.csv" is
            // stored as "report.csv". It is tied to this step's log id.
            case DOWNLOAD -> stepsCache.setFile(
                    stepArguments.getEventEntity().getId(),
                    stepArguments.getStepLogId(),
                    properties.getTargetObject(),
                    Paths.get(path).getFileName().toString(),
                    operationsExecutor.download(properties.getCredentialName(), processCredential, path)
            );
            case UPLOAD -> {
                try {
                    // The target object is tried first as a cached file. A CacheFileCastException
                    // means it is not one, so its value is uploaded as String content instead.
                    final var cacheFile = stepsCache.getCacheFile(
                            stepArguments.getEventEntity().getId(),
                            properties.getTargetObject()

                    );

                    operationsExecutor.upload(properties.getCredentialName(), processCredential, path, cacheFile.getFile());
                } catch (CacheFileCastException e) {
                    final String content = stepsCache.get(
                            stepArguments.getEventEntity().getId(),
                            properties.getTargetObject(),
                            String.class
                    );

                    // A missing value or one that is not a String fails with an error naming the
                    // target object.
                    if (content == null) {
                        throw new CacheObjectCastException(properties.getTargetObject());
                    }

                    operationsExecutor.upload(properties.getCredentialName(), processCredential, path, content);
                }
            }
            case LIST -> stepsCache.set(
                    stepArguments.getEventEntity().getId(),
                    properties.getTargetObject(),
                    operationsExecutor.list(properties.getCredentialName(), processCredential, path)
            );
            case DELETE -> {
                try {
                    stepsCache.set(
                            stepArguments.getEventEntity().getId(),
                            properties.getTargetObject(),
                            operationsExecutor.delete(properties.getCredentialName(), processCredential, path)
                    );
                } catch (FtpException e) {
                    // The target holds false before the failure propagates, so the cache shows the
                    // outcome even though the step throws.
                    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), false);
                    throw e;
                }
            }
            case MAKE_DIRECTORY -> {
                try {
                    stepsCache.set(
                            stepArguments.getEventEntity().getId(),
                            properties.getTargetObject(),
                            operationsExecutor.makeDirectory(properties.getCredentialName(), processCredential, path)
                    );
                } catch (FtpException e) {
                    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), false);
                    throw e;
                }
            }
            case RENAME -> {
                // The cast requires a RENAME step to carry RenameFtpStepFields; any other fields
                // type throws ClassCastException.
                final var renameStepFields = (RenameFtpStepFields) properties.getFields();
                // The old path is resolved from the cache in the same way as the path and is
                // passed to the executor after it.
                final var oldPath = stepsCache.nonNullSafeGet(
                        stepArguments.getEventEntity().getId(),
                        renameStepFields.getOldPath(),
                        String.class
                );

                try {
                    stepsCache.set(
                            stepArguments.getEventEntity().getId(),
                            properties.getTargetObject(),
                            operationsExecutor.rename(properties.getCredentialName(), processCredential, path, oldPath)
                    );
                } catch (FtpException e) {
                    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getTargetObject(), false);
                    throw e;
                }
            }
            // Any action without a case above does nothing and writes nothing to the cache.
            default -> {
            }
        }
    }

    @Override
    public StepType getType() {
        return StepType.FTP;
    }

    private ProcessCredentialCache findProcessCredential(final String credentialName) {
        // The lookup is restricted to SFTP and FTP credentials. A credential with that name but
        // another type is reported as not found.
        final var processCredential = processCredentialCacheService.getByNameAndTypeIn(
                        credentialName,
                        Set.of(ProcessCredentialType.SFTP, ProcessCredentialType.FTP)

                )
                .orElseThrow(() -> new SecurityManagerException(
                        "Process credentials [%s] was not found".formatted(credentialName)
                ));

        // Only INACTIVE is rejected; every other status is allowed.
        if (ActiveStatus.INACTIVE.equals(processCredential.getStatus())) {
            throw new SecurityManagerException(
                    "Process credentials [%s] was disabled".formatted(processCredential.getName())
            );
        }

        return processCredential;
    }
}

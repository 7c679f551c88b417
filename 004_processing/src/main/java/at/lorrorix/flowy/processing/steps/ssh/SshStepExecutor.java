/*
 * Runs the SSH workflow step. It resolves the credential name from the event's cache, obtains a
 * shared session for it from SshConnectionManager, and opens an exec channel for the command text,
 * which is also resolved from the cache. Standard output is collected in memory while the executor
 * polls every 100 ms until the channel closes or the process deadline is reached. Non-empty output
 * is stored under the target object when one is set. Once a connect has been attempted, the
 * channel is disconnected in a finally block, while the session stays open for reuse.
 */
package at.lorrorix.flowy.processing.steps.ssh;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.enums.steps.ChanelType;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.SshStepProperties;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.components.steps.StepExecutor;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public final class SshStepExecutor implements StepExecutor<SshStepProperties> {

    /**
     * Polling interval in milliseconds, so a finished command can wait up to 100 ms longer before
     * its output is read.
     */
    private static final int WAIT_THREAD_TIME = 100;

    private final StepsCache stepsCache;
    private final CredentialsManager credentialsManager;
    private final SshConnectionManager sshConnectionManager;

    @Override
    @SneakyThrows
    public void execute(final StepArguments<SshStepProperties> stepArguments) {

        final var stepProperties = stepArguments.getStep().getProperties();

        // Credential values are loaded on every call, even when a connected session is reused and
        // they go unused.
        final Session session = getSession(stepArguments, stepProperties);

        final ChannelExec channel = (ChannelExec) session.openChannel(ChanelType.EXEC.getValue());
        channel.setCommand(stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepProperties.getCommand(), String.class));

        final ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        // Only the channel's standard output is captured into this stream.
        channel.setOutputStream(responseStream);

        try {
            // The step timeout limits only how long the channel takes to open, not how long the
            // command runs.
            channel.connect(stepProperties.getTimeout());
            // Wait until the remote command has finished and the channel is closed; the process
            // deadline (max processing duration) also ends the wait
            while (channel.isConnected()) {
                stepArguments.checkTimeout();
                Thread.sleep(WAIT_THREAD_TIME);
            }

            // The no-argument toString decodes the bytes with the platform default charset.
            final String responseString = responseStream.toString();
            // With no target object or empty output, nothing is written, so this step leaves any
            // existing value under that name untouched.
            if (stepProperties.getTargetObject() != null && !responseString.isEmpty()) {
                stepsCache.set(stepArguments.getEventEntity().getId(), stepProperties.getTargetObject(), responseString);
            }
        } finally {
            // Only the channel is closed here; the session belongs to SshConnectionManager.
            channel.disconnect();
        }
    }

    @Override
    public StepType getType() {
        return StepType.SSH;
    }

    @NonNull
    private Session getSession(@NonNull final StepArguments<SshStepProperties> stepArguments, @NonNull final SshStepProperties properties) {
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
        return sshConnectionManager.getConnection(credentialName, getCredentials(stepArguments));
    }

    private SshKeyCredentialValues getCredentials(final StepArguments<SshStepProperties> stepArguments) {
        final var stepProperties = stepArguments.getStep().getProperties();
        // The credential name is resolved from the cache again, in the same way getSession does.
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), stepProperties.getCredentialName(), String.class);
        return credentialsManager.getValues(credentialName, SshKeyCredentialValues.class);
    }
}

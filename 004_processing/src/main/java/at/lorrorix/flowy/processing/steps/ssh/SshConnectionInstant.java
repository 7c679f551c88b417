/*
 * Pairs a JSch session with the time it was last handed out, which SshConnectionManager uses to
 * close idle sessions.
 */
package at.lorrorix.flowy.processing.steps.ssh;

import com.jcraft.jsch.Session;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SshConnectionInstant {

    private Instant lastActive;

    private final Session session;

    public SshConnectionInstant(final Session session) {
        this.session = session;
    }

}

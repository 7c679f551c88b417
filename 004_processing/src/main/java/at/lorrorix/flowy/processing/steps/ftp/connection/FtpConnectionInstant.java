/*
 * Pairs one pooled Apache Commons Net FTPClient with the instant it was last handed out, for idle
 * eviction.
 */
package at.lorrorix.flowy.processing.steps.ftp.connection;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.net.ftp.FTPClient;

@Getter
@Setter
@RequiredArgsConstructor
public class FtpConnectionInstant {

    private Instant lastActive;

    private final FTPClient client;

}

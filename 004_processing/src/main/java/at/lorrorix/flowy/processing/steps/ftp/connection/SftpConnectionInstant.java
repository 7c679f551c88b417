/*
 * Pairs one pooled JSch SFTP channel with the instant it was last handed out, for idle eviction.
 */
package at.lorrorix.flowy.processing.steps.ftp.connection;

import com.jcraft.jsch.ChannelSftp;

import java.time.Instant;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@RequiredArgsConstructor
public class SftpConnectionInstant {

    private Instant lastActive;

    private final ChannelSftp channel;

}

/*
 * Builds a connected JSch SFTP channel from credential values. A non-empty private key is
 * registered as an identity, and a non-empty password is set on the session, so either or both can
 * be used to authenticate. A given public key becomes the known host key; without one, host key
 * checking is switched off. The session connects with a timeout, and then an SFTP channel is
 * opened on it. If opening the channel fails, the session is disconnected before the error is
 * rethrown.
 */
package at.lorrorix.flowy.core.steps.ftp.connection;

import at.lorrorix.flowy.core.components.ConnectionCreator;
import at.lorrorix.flowy.core.enums.steps.ChanelType;
import at.lorrorix.flowy.core.exceptions.BadCredentialException;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import io.jsonwebtoken.lang.Strings;

import java.util.Base64;

import lombok.SneakyThrows;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class SftpConnectionCreator implements ConnectionCreator<ChannelSftp, SftpCredentialValues> {

    /**
     * Connect timeout for the session: 20,000 ms, which is 20 seconds.
     */
    private static final int DEFAULT_TIMEOUT_IN_MSEC = 20_000;

    @SneakyThrows
    @Override
    public ChannelSftp create(final SftpCredentialValues values) {
        var jsch = new JSch();
        if (Strings.hasLength(values.getPrivateKey())) {
            // A passphrase is passed only when it is non-empty; null tells JSch that the key is
            // not encrypted.
            byte[] passphrase = Strings.hasLength(values.getPassphrase()) ? values.getPassphrase().getBytes() : null;
            jsch.addIdentity(null, values.getPrivateKey().getBytes(), null, passphrase);
        }

        Session session = jsch.getSession(values.getUsername(), values.getHost(), values.getPort());
        if (Strings.hasLength(values.getPassword())) {
            session.setPassword(values.getPassword());
        }

        if (values.getPublicKey() != null) {
            preparePublicKey(values, jsch);
        } else {
            // without a known host key the server key is not verified
            session.setConfig("StrictHostKeyChecking", "no");
        }

        session.connect(DEFAULT_TIMEOUT_IN_MSEC);

        try {
            // On success the session stays open behind the returned channel, so whoever closes the
            // channel must also disconnect its session.
            var channel = session.openChannel(ChanelType.SFTP.getValue());
            channel.connect();

            return (ChannelSftp) channel;
        } catch (Exception e) {
            session.disconnect();
            throw e;
        }
    }

    /**
     * Registers the configured public key as the trusted key for this host, so that the session's
     * host key check can compare the server's key against it.
     */
    @SneakyThrows
    private void preparePublicKey(
            @NonNull final SftpCredentialValues values,
            @NonNull final JSch jsch
    ) {
        // expected format: "<type> <base64 key> [comment]"
        var keyParts = values.getPublicKey().split(" ");
        // A value with fewer than two space-separated fields has no key data, e.g. just
        // "ssh-ed25519".
        if (keyParts.length < 2) {
            throw new BadCredentialException("Invalid SSH public key format");
        }

        var key = keyParts[1];
        // Only the third field is kept as the comment, so for "ssh-rsa AAAA my key" the comment is
        // "my".
        var comment = keyParts.length > 2 ? keyParts[2] : null;

        // Only the base64 field is decoded; the leading type field is not passed on.
        jsch.getHostKeyRepository().add(new HostKey(values.getHost(), 0, Base64.getDecoder().decode(key.getBytes()), comment), null);
    }
}

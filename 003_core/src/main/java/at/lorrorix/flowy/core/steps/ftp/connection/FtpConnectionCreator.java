/*
 * Opens an FTPClient that is logged in and ready for transfers. It connects first and then logs
 * in. A false login result becomes a BadCredentialException, and any error during login
 * disconnects the client before the error is rethrown. As a result, the caller receives either a
 * ready client or an exception. @SneakyThrows lets the checked IOExceptions from the client escape
 * without being declared.
 */
package at.lorrorix.flowy.core.steps.ftp.connection;

import at.lorrorix.flowy.core.components.ConnectionCreator;
import at.lorrorix.flowy.core.exceptions.BadCredentialException;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.stereotype.Component;

@Component
public class FtpConnectionCreator implements ConnectionCreator<FTPClient, FtpCredentialValues> {

    @SneakyThrows
    @Override
    public FTPClient create(final FtpCredentialValues values) {
        var ftpClient = new FTPClient();
        ftpClient.connect(values.getHost(), values.getPort());

        try {
            var success = ftpClient.login(values.getUsername(), values.getPassword());
            if (!success) {
                throw new BadCredentialException();
            }
        } catch (final Exception e) {
            ftpClient.disconnect();
            throw e;
        }

        // In passive mode the client opens the data connections itself, which is needed when it
        // sits behind a firewall or NAT.
        ftpClient.enterLocalPassiveMode();
        // Binary type sends file bytes unchanged; ASCII mode could rewrite line endings.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

        return ftpClient;
    }
}

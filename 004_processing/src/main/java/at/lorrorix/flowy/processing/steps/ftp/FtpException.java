/*
 * Unchecked failure type for FTP and SFTP steps. Its static factories fill a path into fixed
 * message templates.
 */
package at.lorrorix.flowy.processing.steps.ftp;

import at.lorrorix.flowy.processing.exceptions.ProcessStepsException;

import com.jcraft.jsch.SftpException;

public final class FtpException extends ProcessStepsException {
    private static final String DIRECTORY_ALREADY_EXISTS_MESSAGE = "Directory '%s' already exists";
    private static final String DIRECTORY_OR_FILE_ALREADY_EXISTS_MESSAGE = "Directory or file '%s' already exists";
    private static final String DIRECTORY_WAS_NOT_FOUND_MESSAGE = "Directory '%s' was not found";
    private static final String NO_SUCH_FILE_MESSAGE = "No such file";

    public FtpException(final String message) {
        super(message);
    }

    /**
     * Only the SftpException's message is passed to the superclass; the SftpException is not
     * attached as the cause.
     */
    public FtpException(final SftpException sftpException) {
        super(sftpException.getMessage());
    }

    public static FtpException directoryAlreadyExist(final String path) {
        return new FtpException(DIRECTORY_ALREADY_EXISTS_MESSAGE.formatted(path));
    }

    public static FtpException directoryOrFileAlreadyExists(final String path) {
        return new FtpException(DIRECTORY_OR_FILE_ALREADY_EXISTS_MESSAGE.formatted(path));
    }

    public static FtpException directoryWasNotFound(final String path) {
        return new FtpException(DIRECTORY_WAS_NOT_FOUND_MESSAGE.formatted(path));
    }

    /**
     * Unlike the other factories, this message contains no path.
     */
    public static FtpException notSuchFile() {
        return new FtpException(NO_SUCH_FILE_MESSAGE);
    }
}

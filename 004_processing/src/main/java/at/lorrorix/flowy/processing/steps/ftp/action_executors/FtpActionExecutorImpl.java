/*
 * Runs file operations over FTP using Apache Commons Net. Every public method first turns the
 * cached credential into FtpCredentialValues through CredentialsSecurity, then takes an FTPClient
 * for the credential name from FtpConnectionManager and issues commands on it. Existence checks go
 * through isFolderOrFileExist, which tries CWD and then SIZE and puts the working directory back,
 * so later relative paths on the same client resolve as before. Upload and makeDirectory first
 * require the parent directory to exist, while delete, makeDirectory and rename check the target
 * itself.
 */
package at.lorrorix.flowy.processing.steps.ftp.action_executors;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.FtpFileNotFoundException;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;
import at.lorrorix.flowy.processing.steps.ftp.FtpException;
import at.lorrorix.flowy.processing.steps.ftp.connection.FtpConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.net.ftp.FTPClient;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FtpActionExecutorImpl implements FtpActionExecutor {

    private static final String DELIMITER = "/";
    /**
     * Compared with FTPFile.getType(); Commons Net uses 1 for directory entries.
     */
    private static final int FOLDER_TYPE = 1;
    /**
     * 250 is the FTP reply code for a completed file action, which the server sends when CWD
     * succeeds.
     */
    private static final int EXIST_FOLDER_CODE = 250;

    private final FtpConnectionManager ftpConnectionManager;
    private final CredentialsSecurity credentialsSecurity;


    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.FTP;
    }


    @Override
    public byte[] download(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Commons Net returns null here when the server does not open the transfer, such as for a
        // missing file, and that case becomes FtpFileNotFoundException.
        try (final var stream = ftpClient.retrieveFileStream(path)) {
            if (stream == null) {
                throw new FtpFileNotFoundException();
            }
            final var result = stream.readAllBytes();
            // Reads the server's closing reply for the transfer, which Commons Net requires before
            // the same client can send further commands.
            ftpClient.completePendingCommand();
            return result;
        }
    }


    @Override
    public void upload(final String credentialName, final ProcessCredentialCache processCredential, final String path,
                       final byte[] file) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Throws directoryWasNotFound when the parent is missing, before any bytes are sent;
        // storeFile reports a refusal by returning false, so the server's last reply becomes the
        // IOException message.
        checkParentPath(ftpClient, path);
        if (!ftpClient.storeFile(path, new ByteArrayInputStream(file))) {
            throw new IOException(ftpClient.getReplyString());
        }
    }


    @Override
    public void upload(final String credentialName, final ProcessCredentialCache processCredential, final String path,
                       final String content) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        checkParentPath(ftpClient, path);
        // getBytes() encodes the text with the platform default charset.
        if (!ftpClient.storeFile(path, new ByteArrayInputStream(content.getBytes()))) {
            throw new IOException(ftpClient.getReplyString());
        }
    }


    @Override
    public List<Map<String, Object>> list(final String credentialName,
                                          final ProcessCredentialCache processCredential,
                                          final String path) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Each entry becomes a map with name, modifyDate as an ISO-8601 string or null when the
        // server gave no timestamp, size and isFolder.
        return Stream.of(ftpClient.listFiles(path)).map(f -> {
            final var result = new HashMap<String, Object>();
            result.put("name", f.getName());
            result.put("modifyDate", f.getTimestampInstant() == null ? null : f.getTimestampInstant().toString());
            result.put("size", f.getSize());
            result.put("isFolder", f.getType() == FOLDER_TYPE);
            return result;
        }).collect(Collectors.toList());
    }


    @Override
    public boolean delete(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Example: "out/old" becomes "/out/old" before deleteFile and the recursive removal run.
        final var preparedPath = preparePath(path);
        if (!isFolderOrFileExist(ftpClient, path)) {
            throw FtpException.notSuchFile();
        }
        // deleteFile fails for directories, which are then removed recursively
        return ftpClient.deleteFile(preparedPath) || recursiveFolderDelete(ftpClient, preparedPath);
    }

    @Override
    public boolean makeDirectory(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Any existing entry at the path, file or directory, counts as a clash; the result is the
        // server's answer to MKD, false when it refuses.
        if (isFolderOrFileExist(ftpClient, path)) {
            throw FtpException.directoryAlreadyExist(path);
        }
        checkParentPath(ftpClient, path);
        return ftpClient.makeDirectory(path);
    }

    @Override
    public boolean rename(final String credentialName, final ProcessCredentialCache processCredential,
                          final String newPath, final String oldPath) throws IOException {
        final var credentialValues = getCredentialValues(processCredential);
        final var ftpClient = ftpConnectionManager.getConnection(credentialName, credentialValues);
        // Both paths are made absolute the same way; the old path must exist and the new one must
        // not, so an existing entry at the new path is refused before the rename is sent.
        final var preparedNewPath = preparePath(newPath);
        final var preparedOldPath = preparePath(oldPath);
        if (!isFolderOrFileExist(ftpClient, preparedOldPath)) {
            throw FtpException.notSuchFile();
        }
        if (isFolderOrFileExist(ftpClient, preparedNewPath)) {
            throw FtpException.directoryOrFileAlreadyExists(newPath);
        }
        return ftpClient.rename(preparedOldPath, preparedNewPath);
    }


    // Relative paths are kept; all others are made absolute
    private String preparePath(final String path) {
        // Example: "data/a.txt" becomes "/data/a.txt", "/data/a.txt" stays, and "./a.txt",
        // "../a.txt" or "~/a.txt" are returned unchanged.
        if ((path.startsWith("./")) || (path.startsWith("../")) || path.startsWith("~/")) {
            return path;
        }
        return path.indexOf(DELIMITER) == 0 ? path : DELIMITER + path;

    }


    /**
     * Converts the cached credential into FTP connection values through CredentialsSecurity; every
     * public method calls this first.
     */
    private FtpCredentialValues getCredentialValues(final ProcessCredentialCache processCredential) {
        return credentialsSecurity.getValues(processCredential, FtpCredentialValues.class);
    }

    private void checkParentPath(final FTPClient ftpClient, final String path) throws IOException {
        // Only checks when the path has a slash after its first character and does not end in one:
        // "in/a.txt" checks "in", while "/a.txt" (parent is the root) and "in/" are not checked.
        if (path.lastIndexOf(DELIMITER) >= 1 && path.lastIndexOf(DELIMITER) != path.length() - 1) {
            final var parentPath = path.substring(0, path.lastIndexOf(DELIMITER));
            if (!isFolderOrFileExist(ftpClient, parentPath)) {
                throw FtpException.directoryWasNotFound(parentPath);
            }
        }
    }

    private boolean isFolderOrFileExist(final FTPClient ftpClient, final String path) throws IOException {
        // A successful CWD moves the client's working directory, so it is changed back to the
        // previous one afterwards. SIZE answers only for files, and getSize returns null
        // when the reply is not positive.
        final var workingDirectory = ftpClient.printWorkingDirectory();
        if (ftpClient.cwd(path) == EXIST_FOLDER_CODE) {
            if (workingDirectory != null) {
                ftpClient.changeWorkingDirectory(workingDirectory);
            }
            return true;
        }
        // Reached only when CWD failed, so the working directory is unchanged and needs no
        // restore.
        return ftpClient.getSize(path) != null;
    }

    /**
     * Empties a directory one level at a time and returns whether the final RMD on the directory
     * itself succeeded. Example: for "/out" holding file a and non-empty folder s, it deletes
     * "/out/a", fails RMD on "/out/s", recurses to empty and remove "/out/s", then removes "/out".
     */
    private boolean recursiveFolderDelete(final FTPClient ftpClient, final String path) throws IOException {
        final var fileAndFolderList = ftpClient.listFiles(path);
        for (final var item : fileAndFolderList) {
            if (!item.isDirectory()) {
                ftpClient.deleteFile(path + "/" + item.getName());
            } else {
                // RMD succeeds only on an empty directory; otherwise the recursive call empties it
                // and removes it with its own final RMD.
                if (!ftpClient.removeDirectory(path + "/" + item.getName())) {
                    recursiveFolderDelete(ftpClient, path + "/" + item.getName());
                }
            }
        }
        return ftpClient.removeDirectory(path);
    }

}

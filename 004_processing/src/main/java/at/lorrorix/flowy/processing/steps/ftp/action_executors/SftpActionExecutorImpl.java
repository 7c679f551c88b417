/*
 * Runs the same file operations over SFTP using JSch. Every public method turns the cached
 * credential into SftpCredentialValues through CredentialsSecurity, takes a ChannelSftp for the
 * credential name from SftpConnectionManager and calls it, wrapping SftpException in FtpException.
 * Existence is tested by whether ls on the path succeeds, which guards makeDirectory, rename and
 * the parent checks of upload and makeDirectory. Unlike the FTP variant, paths are passed on as
 * given, and delete, makeDirectory and rename return true whenever no exception was thrown.
 */
package at.lorrorix.flowy.processing.steps.ftp.action_executors;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.core.exceptions.FtpFileNotFoundException;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;
import at.lorrorix.flowy.processing.steps.ftp.FtpException;
import at.lorrorix.flowy.processing.steps.ftp.connection.SftpConnectionManager;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SftpActionExecutorImpl implements FtpActionExecutor {

    private final SftpConnectionManager sftpConnectionManager;
    private final CredentialsSecurity credentialsSecurity;


    @Override
    public ProcessCredentialType getType() {
        return ProcessCredentialType.SFTP;
    }

    @Override
    public byte[] download(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws IOException, FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        // A missing remote file is reported as FtpFileNotFoundException, any other failure opening it
        // surfaces as FtpException. A failure while reading the stream is rethrown as IOException.
        try (final var stream = channel.get(path)) {
            // readAllBytes loads the whole remote file into memory before returning.
            return stream.readAllBytes();
        } catch (SftpException e) {
            // SSH_FX_NO_SUCH_FILE is the SFTP status for a missing path, mapped to the same
            // exception the FTP download uses.
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                throw new FtpFileNotFoundException();
            }
            // Any other SFTP status, such as a permission error, is wrapped in FtpException.
            throw new FtpException(e);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public void upload(final String credentialName, final ProcessCredentialCache processCredential, final String path,
                       final byte[] file) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        // Refuses the upload with directoryWasNotFound before opening a transfer when the parent
        // directory is missing.
        checkParentPath(channel, path);
        try {
            // The whole byte array is streamed to the remote path; a server-side failure arrives
            // as SftpException.
            channel.put(new ByteArrayInputStream(file), path);
        } catch (SftpException e) {
            throw new FtpException(e);
        }
    }

    @Override
    public void upload(final String credentialName, final ProcessCredentialCache processCredential, final String path,
                       final String content) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        checkParentPath(channel, path);
        try {
            // getBytes() encodes the text with the platform default charset.
            channel.put(new ByteArrayInputStream(content.getBytes()), path);
        } catch (SftpException e) {
            throw new FtpException(e);
        }
    }

    @Override
    public List<Map<String, Object>> list(final String credentialName,
                                          final ProcessCredentialCache processCredential,
                                          final String path) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        try {
            // ls also returns the "." and ".." entries, which are dropped; a path that cannot be
            // listed throws SftpException, wrapped in FtpException.
            return channel.ls(path).stream()
                    .filter(f -> !f.getFilename().equals("."))
                    .filter(f -> !f.getFilename().equals(".."))
                    .map(f -> {
                        final var result = new HashMap<String, Object>();
                        result.put("name", f.getFilename());
                        // getMTime is seconds since the epoch, so 0 gives "1970-01-01T00:00:00Z";
                        // unlike the FTP listing this value is never null.
                        result.put("modifyDate", Instant.ofEpochSecond(f.getAttrs().getMTime()).toString());
                        result.put("size", f.getAttrs().getSize());
                        result.put("isFolder", f.getAttrs().isDir());
                        return result;
                    }).collect(Collectors.toList());
        } catch (SftpException e) {
            throw new FtpException(e);
        }
    }

    @Override
    public boolean delete(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        try {
            // stat throws SftpException for a missing path, so a missing target surfaces as
            // FtpException rather than a false result.
            if (channel.stat(path).isDir()) {
                recursiveSftpFolderDelete(channel, path);
            } else {
                channel.rm(path);
            }
        } catch (SftpException e) {
            throw new FtpException(e);
        }
        return true;
    }

    @Override
    public boolean makeDirectory(final String credentialName, final ProcessCredentialCache processCredential, final String path) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        // Any existing entry at the path, file or directory, counts as a clash.
        if (isFolderOrFileExist(channel, path)) {
            throw FtpException.directoryAlreadyExist(path);
        }
        checkParentPath(channel, path);
        try {
            channel.mkdir(path);
        } catch (SftpException e) {
            throw new FtpException(e);
        }
        return true;
    }

    @Override
    public boolean rename(final String credentialName, final ProcessCredentialCache processCredential,
                          final String newPath, final String oldPath) throws FtpException {
        final var credentialValues = getCredentialValues(processCredential);
        final var channel = sftpConnectionManager.getConnection(credentialName, credentialValues);
        // Only the new path is checked up front; a missing old path is reported by the server
        // through SftpException, and both paths are used as given.
        if (isFolderOrFileExist(channel, newPath)) {
            throw FtpException.directoryOrFileAlreadyExists(newPath);
        }
        try {
            channel.rename(oldPath, newPath);
        } catch (SftpException e) {
            throw new FtpException(e);
        }
        return true;
    }

    private SftpCredentialValues getCredentialValues(final ProcessCredentialCache processCredential) {
        return credentialsSecurity.getValues(processCredential, SftpCredentialValues.class);
    }

    private void recursiveSftpFolderDelete(final ChannelSftp channelSftp, final String path) throws SftpException {
        // Dropping "." and ".." keeps the loop from treating the directory itself and its parent
        // as children to delete.
        final var fileAndFolderList = channelSftp.ls(path).stream()
                .filter(f -> !f.getFilename().equals("."))
                .filter(f -> !f.getFilename().equals("..")).toList();
        for (final var item : fileAndFolderList) {
            if (!item.getAttrs().isDir()) {
                channelSftp.rm(path + "/" + item.getFilename());
            } else {
                // rmdir fails on non-empty directories, which are then emptied recursively
                try {
                    // Example: for "/out" holding a non-empty folder s, rmdir on "/out/s" throws,
                    // the recursive call empties "/out/s" and removes it with its own final rmdir.
                    channelSftp.rmdir(path + "/" + item.getFilename());
                } catch (SftpException e) {
                    recursiveSftpFolderDelete(channelSftp, path + "/" + item.getFilename());
                }
            }
        }
        // Removes the now empty directory; an SftpException here propagates to delete, which wraps
        // it.
        channelSftp.rmdir(path);
    }

    private void checkParentPath(final ChannelSftp channel, final String path) throws FtpException {
        // Same rule as the FTP variant: "in/a.txt" checks "in", while "/a.txt" and "in/" are not
        // checked.
        if (path.lastIndexOf('/') >= 1 && path.lastIndexOf('/') != path.length() - 1) {
            final var parentPath = path.substring(0, path.lastIndexOf('/'));
            if (!isFolderOrFileExist(channel, parentPath)) {
                throw FtpException.directoryWasNotFound(parentPath);
            }
        }
    }

    /**
     * Any SftpException, not only a missing path, counts as not existing; ls succeeds on a file
     * path as well as on a directory.
     */
    private boolean isFolderOrFileExist(final ChannelSftp channel, final String path) {
        try {
            channel.ls(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

}

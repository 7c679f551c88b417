/*
 * Declares the file operations a step can run against a remote server, each given a credential
 * name, the cached credential and a path. getType names the credential type an implementation
 * handles. Transfers move whole files as byte arrays or text, and list returns one map of
 * attributes per entry.
 */
package at.lorrorix.flowy.processing.steps.ftp.action_executors;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.processing.steps.ftp.FtpException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface FtpActionExecutor {

    ProcessCredentialType getType();

    byte[] download(String credentialName, ProcessCredentialCache processCredential, String filePath) throws FtpException, IOException;

    void upload(String credentialName, ProcessCredentialCache processCredential, String filePath, byte[] data) throws FtpException, IOException;

    void upload(String credentialName, ProcessCredentialCache processCredential, String filePath, String data) throws FtpException, IOException;

    List<Map<String, Object>> list(String credentialName, ProcessCredentialCache processCredential, String path) throws FtpException, IOException;

    boolean delete(String credentialName, ProcessCredentialCache processCredential, String path) throws FtpException, IOException;

    boolean makeDirectory(String credentialName, ProcessCredentialCache processCredential, String path) throws FtpException, IOException;

    /**
     * The target path comes before the source path, the reverse of the usual order.
     */
    boolean rename(String credentialName, ProcessCredentialCache processCredential, String newPath, String oldPath) throws FtpException, IOException;

}

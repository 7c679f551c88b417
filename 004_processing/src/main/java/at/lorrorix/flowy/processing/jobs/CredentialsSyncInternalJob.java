/*
 * Internal job of type CONNECTIONS_SYNC that syncs the credentials manager and then each
 * connection manager in turn: MQTT, SFTP, FTP, LDAP and SSH. The calls run one after another on
 * the thread that runs the job. An exception from any of them skips every call after it in that
 * run.
 */
package at.lorrorix.flowy.processing.jobs;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.InternalJobType;
import at.lorrorix.flowy.core.jobs.InternalJob;
import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.FtpConnectionManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.SftpConnectionManager;
import at.lorrorix.flowy.processing.steps.ldap.LdapConnectionManager;
import at.lorrorix.flowy.processing.steps.ssh.SshConnectionManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CredentialsSyncInternalJob implements InternalJob {

    private final CredentialsManager credentialsManager;

    private final MqttMessagingManager mqttMessagingManager;

    private final SftpConnectionManager sftpConnectionManager;

    private final FtpConnectionManager ftpConnectionManager;

    private final LdapConnectionManager ldapConnectionManager;

    private final SshConnectionManager sshConnectionManager;

    @Override
    public InternalJobType getType() {
        return InternalJobType.CONNECTIONS_SYNC;
    }

    @Override
    public void execute() {
        // Credentials are synced first, so each connection manager below runs its sync after the
        // credential refresh of the same run.
        credentialsManager.sync();
        mqttMessagingManager.sync();
        sftpConnectionManager.sync();
        ftpConnectionManager.sync();
        ldapConnectionManager.sync();
        sshConnectionManager.sync();
    }

}

/*
 * Keeps live client connections in step with credential edits. On each update of a Long-keyed
 * credential cache entry, the new value goes to the one connection manager that serves its type:
 * MQTT, SFTP, FTP, LDAP or SSH. Only updates are handled, so additions and removals reach no
 * manager through this listener. A type outside these five is dropped without any call.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.enums.ProcessCredentialType;
import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.FtpConnectionManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.SftpConnectionManager;
import at.lorrorix.flowy.processing.steps.ldap.LdapConnectionManager;
import at.lorrorix.flowy.processing.steps.ssh.SshConnectionManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryUpdatedListener;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;

@RequiredArgsConstructor
public class ProcessCredentialEntryListener implements EntryUpdatedListener<Long, ProcessCredentialCache> {

  private final MqttMessagingManager mqttMessagingManager;
  private final SftpConnectionManager sftpConnectionManager;
  private final FtpConnectionManager ftpConnectionManager;
  private final LdapConnectionManager ldapConnectionManager;
  private final SshConnectionManager sshConnectionManager;

  @Override
  public void entryUpdated(@NonNull final EntryEvent<Long, ProcessCredentialCache> event) {
    // Only the new value is read; the event's old value plays no part in the routing.
    final var processCredentialCache = event.getValue();
    // The constants sit on the left of each equals, so a null type matches no branch and nothing
    // is called; at most one manager receives a given event.
    if (ProcessCredentialType.MQTT.equals(processCredentialCache.getType())) {
      mqttMessagingManager.updateClient(processCredentialCache);
    } else if (ProcessCredentialType.SFTP.equals(processCredentialCache.getType())) {
      sftpConnectionManager.updateClient(processCredentialCache);
    } else if (ProcessCredentialType.FTP.equals(processCredentialCache.getType())) {
      ftpConnectionManager.updateClient(processCredentialCache);
    } else if (ProcessCredentialType.LDAP.equals(processCredentialCache.getType())) {
      ldapConnectionManager.updateClient(processCredentialCache);
    } else if (ProcessCredentialType.SSH.equals(processCredentialCache.getType())) {
      sshConnectionManager.updateClient(processCredentialCache);
    }
  }
}

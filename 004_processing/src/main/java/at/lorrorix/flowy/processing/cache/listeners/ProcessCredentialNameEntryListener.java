/*
 * When an entry leaves a String-to-Long cache map, the removed key is passed to removeClient on
 * all five connection managers, in the order MQTT, SFTP, FTP, LDAP, SSH.
 */
package at.lorrorix.flowy.processing.cache.listeners;

import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.FtpConnectionManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.SftpConnectionManager;
import at.lorrorix.flowy.processing.steps.ldap.LdapConnectionManager;
import at.lorrorix.flowy.processing.steps.ssh.SshConnectionManager;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryRemovedListener;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProcessCredentialNameEntryListener implements EntryRemovedListener<String, Long> {

  private final MqttMessagingManager mqttMessagingManager;
  private final SftpConnectionManager sftpConnectionManager;
  private final FtpConnectionManager ftpConnectionManager;
  private final LdapConnectionManager ldapConnectionManager;
  private final SshConnectionManager sshConnectionManager;

  @Override
  public void entryRemoved(final EntryEvent<String, Long> event) {
    // The Long value carries no credential type, so no single manager is chosen and each one is
    // asked to drop a client under that key; an exception from one call skips the calls after it.
    mqttMessagingManager.removeClient(event.getKey());
    sftpConnectionManager.removeClient(event.getKey());
    ftpConnectionManager.removeClient(event.getKey());
    ldapConnectionManager.removeClient(event.getKey());
    sshConnectionManager.removeClient(event.getKey());
  }
}

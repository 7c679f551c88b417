/*
 * Subscribes this node to changes in the two Hazelcast maps for process credentials, one keyed by
 * credential and one by credential name, then initialises the core credential cache. Both
 * listeners receive the same MQTT, SFTP, FTP, LDAP and SSH connection managers, so handling a
 * changed credential entry has access to each of those managers. The listeners are added before
 * the core init runs, so any map change made by that init is seen by them.
 */
package at.lorrorix.flowy.processing.cache.configs;

import at.lorrorix.flowy.core.cache.services.ProcessCredentialCoreCacheService;
import at.lorrorix.flowy.processing.cache.listeners.ProcessCredentialEntryListener;
import at.lorrorix.flowy.processing.cache.listeners.ProcessCredentialNameEntryListener;
import at.lorrorix.flowy.processing.mqtt.MqttMessagingManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.FtpConnectionManager;
import at.lorrorix.flowy.processing.steps.ftp.connection.SftpConnectionManager;
import at.lorrorix.flowy.processing.steps.ldap.LdapConnectionManager;
import at.lorrorix.flowy.processing.steps.ssh.SshConnectionManager;

import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class ProcessCredentialCacheConfig {

    private final ProcessCredentialCoreCacheService processCredentialCoreCacheService;
    private final HazelcastInstance hazelcastInstance;
    private final MqttMessagingManager mqttMessagingManager;
    private final SftpConnectionManager sftpConnectionManager;
    private final FtpConnectionManager ftpConnectionManager;
    private final LdapConnectionManager ldapConnectionManager;
    private final SshConnectionManager sshConnectionManager;

    @PostConstruct
    public void init() {
        // The true flag makes Hazelcast include entry values in events, so the listener receives
        // the changed credential itself rather than only its key.
        hazelcastInstance
                .getMap("process-credential-cache")
                .addEntryListener(
                        new ProcessCredentialEntryListener(
                                mqttMessagingManager,
                                sftpConnectionManager,
                                ftpConnectionManager,
                                ldapConnectionManager,
                                sshConnectionManager),
                        true);
        // The name-keyed map gets its own listener class, with the same managers and the same
        // value-carrying events.
        hazelcastInstance
                .getMap("process-credential-name-cache")
                .addEntryListener(
                        new ProcessCredentialNameEntryListener(
                                mqttMessagingManager,
                                sftpConnectionManager,
                                ftpConnectionManager,
                                ldapConnectionManager,
                                sshConnectionManager),
                        true);

        processCredentialCoreCacheService.init();
    }
}

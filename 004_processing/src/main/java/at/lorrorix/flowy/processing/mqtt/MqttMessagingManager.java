package at.lorrorix.flowy.processing.mqtt;

import at.lorrorix.flowy.core.cache.models.ProcessCredentialCache;
import at.lorrorix.flowy.core.components.CredentialsSecurity;
import at.lorrorix.flowy.core.enums.ActiveStatus;
import at.lorrorix.flowy.core.massaging.components.MqttClientManager;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.processing.cache.services.ProcessCredentialCacheService;
import at.lorrorix.flowy.processing.globalsettings.ProcessingGlobalSettingManager;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * Manager for handling MQTT messaging
 */
@Slf4j
@Component
@RequiredArgsConstructor
public final class MqttMessagingManager {
    private final MqttClientManager mqttClientManager;

    private final ProcessingGlobalSettingManager globalSettingManager;

    private final ProcessCredentialCacheService processCredentialCacheService;
    private final CredentialsSecurity credentialsSecurity;

    private final Map<String, MqttClientInstant> clients = new ConcurrentHashMap<>();

    /**
     * Set at construction, so the first sync treats credentials modified after startup as changed.
     */
    private OffsetDateTime lastSync = OffsetDateTime.now();

    /**
     * Get an MQTT client connection by credential name and values.
     *
     * @param credentialName the name of the MQTT credential
     * @param credentials    the MQTT credential values
     * @return the MQTT client connection
     */
    public MqttClient getClient(String credentialName, MqttCredentialValues credentials) {
        // Keyed by credential name only: a cached client is returned even if the passed values
        // differ. Stale clients are replaced only by sync and updateClient.
        var mqttClientInstant = clients.computeIfAbsent(credentialName, c -> createMqttClient(credentials));
        // Touched on every call, so the inactivity check in sync measures time since last use, not
        // since creation.
        mqttClientInstant.setLastActive(Instant.now());
        return mqttClientInstant.getMqttClient();
    }

    /**
     * Synchronizes the MQTT clients in the messaging manager.
     * This method checks for inactive connections and removes them from the clients map.
     * It also synchronizes the MQTT clients with the removed or changed credentials.
     * This method logs debug information about the synchronization process.
     */
    public void sync() {
        // Returning here also leaves lastSync unchanged, so the next sync compares against the
        // older time.
        if (clients.isEmpty()) {
            log.debug("Nothing to synchronize");
            return;
        }

        // Cutoff is now minus the TTL. For example, a TTL of 60000 ms at 12:00:00 gives 11:59:00,
        // and clients last used before that are closed.
        final var inactiveInstant = Instant.now()
            .minusMillis(globalSettingManager.getValues().getConnections().getInactiveTtlInMSec());

        // remove inactive connections from cache
        var inactiveIterator = clients.entrySet().iterator();
        while (inactiveIterator.hasNext()) {
            var entry = inactiveIterator.next();
            // The check is strict, so a client last used exactly at the cutoff stays.
            if (inactiveInstant.isAfter(entry.getValue().getLastActive())) {
                // close the inactive client connection
                closeClient(entry.getValue());
                // Removing through the entry-set iterator removes from the map. ConcurrentHashMap
                // iteration tolerates concurrent getClient calls.
                inactiveIterator.remove();
                log.debug("Remove unused connection [{}]", entry.getKey());
            }
        }
        // remove (by closing connection) removed or changed credentials
        var names = clients.keySet();
        // Runs after the inactive pass, and names is a live key view, so only surviving clients
        // are looked up.
        var processCredentials = processCredentialCacheService.getByNameInAndStatus(names, ActiveStatus.ACTIVE);
        var changedIterator = clients.entrySet().iterator();
        while (changedIterator.hasNext()) {
            var entry = changedIterator.next();
            // Detach by default: a name with no ACTIVE credential, whether deleted or deactivated,
            // is closed.
            boolean needToDetach = true;
            for (var credential : processCredentials) {
                if (credential.getName().equals(entry.getKey())) {
                    // Kept if not modified since the previous sync or since the client was made
                    // (a trigger holds its client for good). A modifiedOn equal to lastSync
                    // counts as unchanged.
                    if (!credential.getModifiedOn().isAfter(lastSync)
                            || !credential.getModifiedOn().toInstant().isAfter(entry.getValue().getCreatedOn())) {
                        needToDetach = false;
                    }
                    break;
                }
            }
            if (needToDetach) {
                closeClient(entry.getValue());
                changedIterator.remove();
                log.debug("Remove changed connection [{}]", entry.getKey());
            }
        }

        // Taken after both passes. The next sync compares modification times against it.
        lastSync = OffsetDateTime.now();
    }

    /**
     * Updates the client instance for a specific credential.
     *
     * @param processCredentialCache The persistent cache entity representing the credential.
     */
    public void updateClient(@NonNull ProcessCredentialCache processCredentialCache) {
        if (ActiveStatus.ACTIVE.equals(processCredentialCache.getStatus())) {
            // Only an existing client is replaced. An active credential with no cached client is
            // left for getClient to create on demand.
            if (clients.containsKey(processCredentialCache.getName())) {
                closeClient(clients.get(processCredentialCache.getName()));
                clients.remove(processCredentialCache.getName());
                // Values for the new client come from the cache entity through
                // credentialsSecurity, not from a caller.
                clients.compute(processCredentialCache.getName(), (k, v) -> {
                    if (v != null) {
                        closeClient(v);
                    }
                    return createMqttClient(processCredentialCache);
                });
            }
        } else {
            // Any status other than ACTIVE closes and drops the client.
            removeClient(processCredentialCache.getName());
        }
    }

    /**
     * Removes a client instance.
     *
     * @param credentialName The name of the credential that belongs to the client instance
     *                       which needs to be removed
     */
    public void removeClient(@NonNull String credentialName) {
        if (clients.containsKey(credentialName)) {
            closeClient(clients.get(credentialName));
            clients.remove(credentialName);
        }
    }

    /**
     * Creates a new MQTT client based on the provided persistent cache entity.
     * This method retrieves the credential values for the persistent credential cache entity
     * from the credentials security provider and then creates an MQTT client instance.
     *
     * @param cache The persistent credential cache entity.
     * @return The created MQTT client instance wrapper.
     */
    @NonNull
    private MqttClientInstant createMqttClient(@NonNull ProcessCredentialCache cache) {
        var credentialValues = credentialsSecurity.getValues(cache, MqttCredentialValues.class);
        return createMqttClient(credentialValues);
    }

    /**
     * Creates a new MqttClient instance based on the provided credentials.
     *
     * @param credentials The MQTT credentials to use for the connection.
     * @return The created MQTT client instance wrapper.
     */
    @NonNull
    private MqttClientInstant createMqttClient(@NonNull MqttCredentialValues credentials) {
        var client = mqttClientManager.createClient(credentials);
        var mqttClientInstant = new MqttClientInstant(client);
        mqttClientInstant.setLastActive(Instant.now());
        return mqttClientInstant;
    }

    /**
     * Disconnect and close all clients before shutdown.
     */
    @PreDestroy
    private void shutdown() {
        // Closes every client but leaves the map populated.
        clients.values().forEach(this::closeClient);
    }

    /**
     * Paho's checked MqttException propagates unchecked. If disconnect throws, close is not
     * reached.
     */
    @SneakyThrows
    private void closeClient(MqttClientInstant mqttClientInstant) {
        // Disconnect runs first because Paho refuses to close a connected client.
        if (mqttClientInstant.getMqttClient().isConnected()) {
            mqttClientInstant.getMqttClient().disconnect();
        }
        mqttClientInstant.getMqttClient().close();
    }
}

/*
 * Starts this instance's Hazelcast member and joins it over TCP/IP to the member addresses that
 * other instances stored in the repository. It then stores its own host and port, so instances
 * that start later can find it. Bean creation waits for the "instanceInitialization" bean. If
 * another instance started within the last minute and has no stored address, the member is shut
 * down and built again on its previous port. The field holds the latest member and is shut down
 * when the context is destroyed.
 */
package at.lorrorix.flowy.processing.configs;

import at.lorrorix.flowy.core.cache.configs.CoreHazelcastConfig;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.instance.repositories.InstanceRepository;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@DependsOn("instanceInitialization")
@Slf4j
@RequiredArgsConstructor
public class HazelcastConfig {

    /**
     * Milliseconds to wait before the member is rebuilt.
     */
    private static final int WAIT_THREAD_TIME = 1000;
    private HazelcastInstance hazelcastInstance;
    private final InstanceRepository instanceRepository;
    private final InstanceIdManager instanceIdManager;
    private final CoreHazelcastConfig coreHazelcastConfig;

    @Bean
    public HazelcastInstance hazelcastCache() throws InterruptedException {
        final var config = coreHazelcastConfig.getHazelcastConfig();

        var instances = instanceRepository.findAll();
        log.debug("Instances for hazelcast was %s".formatted(instances));

        // Only instances with a heartbeat within the last day and a stored address become join
        // members; for example, an instance whose heartbeat is 25 hours old is skipped.
        instances.stream()
                .filter(i -> i.getHeartbeat().isAfter(OffsetDateTime.now().minusDays(1)))
                .filter(i -> i.getHazelcastMember() != null)
                .forEach(i -> config.getNetworkConfig()
                        .getJoin()
                        .getTcpIpConfig()
                        .addMember(i.getHazelcastMember()));

        hazelcastInstance = Hazelcast.newHazelcastInstance(config);

        final var address =
                hazelcastInstance.getCluster().getLocalMember().getAddress();
        log.debug(
                "Set hazelcast member '%s' for instance '%s'"
                        .formatted(
                                address.getHost() + ":" + address.getPort(),
                                instanceIdManager.getInstanceId()));
        // The address is stored as host and port joined by a colon, under this instance's id.
        instanceRepository.updateHazelcastMember(
                address.getHost() + ":" + address.getPort(), instanceIdManager.getInstanceId());

        final var nowMinusMinute = OffsetDateTime.now().minusMinutes(1);
        log.debug("NOW_MINUS_MINUTE was %s".formatted(nowMinusMinute));

        // True if another instance started within the last minute and has not yet
        // stored a member address.
        final var foreignInstancesWithoutHazelcast = instances.stream()
                .anyMatch(i -> i.getHazelcastMember() == null
                        && !i.getName().equals(instanceIdManager.getInstanceId())
                        && i.getLastStartTime().isAfter(nowMinusMinute));
        // The recursive call queries the instances again and reassigns the field, so the return
        // below yields the newest member, not the one that was shut down.
        if (foreignInstancesWithoutHazelcast) {
            Thread.sleep(WAIT_THREAD_TIME);
            coreHazelcastConfig.setPort(address.getPort());
            hazelcastInstance.shutdown();
            log.debug("Restarted hazelcast instance");
            hazelcastCache();
        }

        return hazelcastInstance;
    }

    @PreDestroy
    private void shutdown() {
        hazelcastInstance.shutdown();
    }
}

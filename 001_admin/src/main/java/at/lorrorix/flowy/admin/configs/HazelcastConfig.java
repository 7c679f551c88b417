package at.lorrorix.flowy.admin.configs;

import at.lorrorix.flowy.core.cache.configs.CoreHazelcastConfig;
import at.lorrorix.flowy.core.instance.components.InstanceIdManager;
import at.lorrorix.flowy.core.instance.entities.InstanceEntity;
import at.lorrorix.flowy.core.instance.repositories.InstanceRepository;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Each instance runs its own Hazelcast member. Members of instances with a heartbeat within the last day are added
 * to the TCP/IP join configuration before the own Hazelcast is created. If another instance started within the last
 * minute and has no Hazelcast member yet, the own Hazelcast is shut down after a short wait and re-created, so that
 * the other instance gets a chance to register. This is repeated until no such instance is left.
 */
@Configuration
@DependsOn({"instanceInitialization"})
@Slf4j
@RequiredArgsConstructor
class HazelcastConfig {

    // Milliseconds, passed to Thread.sleep.
    private static final int WAIT_THREAD_TIME = 1000;

    private final InstanceIdManager instanceIdManager;
    private final CoreHazelcastConfig coreHazelcastConfig;
    private final InstanceRepository instanceRepository;

    private HazelcastInstance hazelcastInstance;

    @Bean
    HazelcastInstance hazelcastCache() throws InterruptedException {
        final var config = coreHazelcastConfig.getHazelcastConfig();

        // Read once per attempt; each recursive attempt reads the table again.
        final List<InstanceEntity> instances = instanceRepository.findAll();
        log.debug("Instances for hazelcast was %s".formatted(instances));
        // Only members with a heartbeat in the last day and a stored address are joined. The join
        // list must be filled before the member is created below.
        instances.stream()
                .filter(i -> Date.from(i.getHeartbeat().toInstant()).after(Date.from(Instant.now().minus(Duration.ofDays(1)))))
                .filter(i -> i.getHazelcastMember() != null)
                .forEach(i -> config.getNetworkConfig()
                        .getJoin()
                        .getTcpIpConfig()
                        .addMember(i.getHazelcastMember()));

        this.hazelcastInstance = Hazelcast.newHazelcastInstance(config);
        final var address = hazelcastInstance.getCluster().getLocalMember().getAddress();
        log.debug("Set hazelcast member '%s' for instance '%s'"
                .formatted(address.getHost() + ":" + address.getPort(), instanceIdManager.getInstanceId()));
        // Stored as "host:port"; other instances read this value into their own join lists.
        instanceRepository.updateHazelcastMember(
                address.getHost() + ":" + address.getPort(),
                instanceIdManager.getInstanceId()
        );
        final Date nowMinusMinute = Date.from(Instant.now().minus(Duration.ofMinutes(1)));
        log.debug("NOW_MINUS_MINUTE was %s".formatted(nowMinusMinute));
        // Another instance started recently and has not stored a member yet, so this member
        // started without it in its join list.
        if (instances.stream()
                .anyMatch(i -> i.getHazelcastMember() == null
                        && !i.getName().equals(instanceIdManager.getInstanceId())
                        && Date.from(i.getLastStartTime().toInstant()).after(nowMinusMinute))) {
            // Gives that instance time to store its member before this one rejoins.
            Thread.sleep(WAIT_THREAD_TIME);
            // Passes the port just bound to the shared config before the member is re-created.
            coreHazelcastConfig.setPort(address.getPort());
            hazelcastInstance.shutdown();
            log.debug("Restarted hazelcast instance");
            // The recursive call replaces the field, so the return below yields the newest member
            // and the returned value here is not needed.
            hazelcastCache();
        }
        return hazelcastInstance;
    }

    // Shuts down the member held last, which after restarts is the re-created one.
    @PreDestroy
    private void shutdown() {
        hazelcastInstance.shutdown();
    }

}

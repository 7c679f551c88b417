/*
 * Builds the Hazelcast member configuration from FlowyCoreProperties and an optional port.
 * getHazelcastConfig sets the cluster name, turns on Jet, replaces multicast discovery with TCP/IP
 * join and pins the port when one is set. It then registers a map configuration for each core
 * cache through prepareMapConfigs. The port must be set through the Lombok setter before
 * getHazelcastConfig is called, because it is only read there.
 */
package at.lorrorix.flowy.core.cache.configs;

import at.lorrorix.flowy.core.FlowyCoreProperties;

import com.hazelcast.config.AttributeConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.IndexConfig;
import com.hazelcast.config.IndexType;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.TcpIpConfig;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.lang.NonNull;
import org.springframework.session.hazelcast.HazelcastIndexedSessionRepository;
import org.springframework.session.hazelcast.PrincipalNameExtractor;

@Slf4j
@RequiredArgsConstructor
@Setter
@Configuration
public class CoreHazelcastConfig {

    private final FlowyCoreProperties flowyCoreProperties;

    /**
     * Null keeps Hazelcast's default port and port auto-increment; a non-null value becomes the
     * only port this member binds to.
     */
    private Integer port;

    public Config getHazelcastConfig() {
        log.debug("Hazelcast config was initialized");
        final Config config = new Config();
        // Only members started with the same cluster name join each other, so every instance must
        // use this value.
        config.setClusterName("flowy");

        // Enable Hazelcast Jet
        config.getJetConfig().setEnabled(true);

        // Disable automatic (multicast) discovery
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);

        // Enable TCP/IP join
        TcpIpConfig tcpIpConfig = config.getNetworkConfig().getJoin().getTcpIpConfig();
        tcpIpConfig.setEnabled(true);

        // Use a fixed port when one is configured
        if (port != null) {
            log.debug("Port for hazelcast config was '%s'".formatted(port));
            config.getNetworkConfig().setPort(port);
            // With auto-increment off, a busy port makes startup fail instead of moving on to the
            // next free port, so the member listens exactly where the other members expect it.
            config.getNetworkConfig().setPortAutoIncrement(false);
        }

        prepareMapConfigs(config);
        return config;
    }

    private void prepareMapConfigs(
            @NonNull final Config config
    ) {
        // One idle timeout, read once, applies to every cache map below. An entry that is not read
        // or written for that many seconds is evicted, so the default 86400 drops entries
        // untouched for 24 hours. Hazelcast treats 0 as no idle expiry.
        final var maxIdleSeconds = flowyCoreProperties.getCache().getMaxIdleSeconds();

        // processes
        config.addMapConfig(
                new MapConfig("process-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );
        // Map configurations are matched by name, so these names must equal the ones passed to
        // getMap or the timeout does not apply.
        config.addMapConfig(
                new MapConfig("process-name-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );

        // text templates
        config.addMapConfig(
                new MapConfig("text-template-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );
        config.addMapConfig(
                new MapConfig("text-template-name-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );

        // validation rules
        config.addMapConfig(
                new MapConfig("validation-rule-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );
        config.addMapConfig(
                new MapConfig("validation-rule-name-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );

        // process creds
        config.addMapConfig(
                new MapConfig("process-credential-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );
        // This map is keyed by credential name and holds the id as its value, as the
        // String-to-Long types of its removal listener show.
        config.addMapConfig(
                new MapConfig("process-credential-name-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );

        // settings
        config.addMapConfig(
                new MapConfig("setting-cache")
                        .setMaxIdleSeconds(maxIdleSeconds)
        );

        // HTTP sessions (Spring Session): the principal name attribute and its index let
        // FlowySessionRepository find the sessions of a user
        config.addMapConfig(
                new MapConfig(HazelcastIndexedSessionRepository.DEFAULT_SESSION_MAP_NAME)
                        .addAttributeConfig(new AttributeConfig(
                                HazelcastIndexedSessionRepository.PRINCIPAL_NAME_ATTRIBUTE,
                                PrincipalNameExtractor.class.getName()))
                        .addIndexConfig(new IndexConfig(
                                IndexType.HASH, HazelcastIndexedSessionRepository.PRINCIPAL_NAME_ATTRIBUTE))
        );
    }
}

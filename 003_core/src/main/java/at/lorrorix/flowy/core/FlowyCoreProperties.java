/*
 * Binds the properties under flowy.core into one object. @Validated plus @Valid on each nested
 * object make Spring check nested constraints, so a blank security password or a missing instance
 * type fails binding at startup.
 */
package at.lorrorix.flowy.core;

import at.lorrorix.flowy.core.instance.enums.InstanceType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@Setter
@Getter
@ConfigurationProperties(prefix = "flowy.core")
public class FlowyCoreProperties {

    private String instanceId;

    @Valid
    private Instance instance = new Instance();

    @Valid
    private Security security = new Security();

    @Valid
    private Hazelcast cache = new Hazelcast();

    @Setter
    @Getter
    public static class Security {
        @NotBlank
        private String password;
    }

    @Setter
    @Getter
    public static class Instance {
        @NotNull
        private InstanceType type;

        private String dir = ".flowy";
    }

    @Setter
    @Getter
    public static class Hazelcast {
        /**
         * Idle timeout in seconds for the core Hazelcast maps; the default 86400 is 24 hours. It
         * binds as flowy.core.cache.max-idle-seconds because the field is named cache.
         */
        private int maxIdleSeconds = 86400;
    }
}

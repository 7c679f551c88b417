/*
 * Describes a step that sends one message through a messaging service, with script support
 * inherited from ScriptEngineStepProperties. The service value works like action does in the other
 * step classes: it is the type id that picks the class of config.
 */
package at.lorrorix.flowy.core.models.steps.properties;

import at.lorrorix.flowy.core.enums.MessagingServiceType;
import at.lorrorix.flowy.core.models.steps.ScriptEngineStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.messaging.JmsMessagingStepConfig;
import at.lorrorix.flowy.core.models.steps.properties.messaging.KafkaMessagingStepConfig;
import at.lorrorix.flowy.core.models.steps.properties.messaging.MqttMessagingStepConfig;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Publishes one message to a messaging service. The service is also the type id of config; a
 * missing config means the service defaults.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public final class MessagingStepProperties extends ScriptEngineStepProperties {

    /**
     * Its name must match one of the type names listed on config, or config cannot be read.
     */
    @NotNull
    private MessagingServiceType service;

    /**
     * The schema lists only a raw value here, not a cache path as in most other steps.
     */
    @NotBlank
    @Schema(description = "Supported: raw value.")
    private String credentialName;

    /**
     * The payload itself, which must be non-blank. Per the schema, it may be a script or a raw
     * value.
     */
    @NotBlank
    @Schema(description = "Supported: scripting, raw value.")
    private String message;

    @Valid
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "service")
    @JsonSubTypes({
            // JMS and RABBITMQ share JmsMessagingStepConfig. AWS_SQS maps to Object, so any config
            // value or none is accepted and nothing is validated.
            @JsonSubTypes.Type(value = KafkaMessagingStepConfig.class, name = "KAFKA"),
            @JsonSubTypes.Type(value = JmsMessagingStepConfig.class, name = "JMS"),
            @JsonSubTypes.Type(value = JmsMessagingStepConfig.class, name = "RABBITMQ"),
            @JsonSubTypes.Type(value = MqttMessagingStepConfig.class, name = "MQTT"),
            @JsonSubTypes.Type(value = Object.class, name = "AWS_SQS")
    })
    @Schema(description = """
            KAFKA: KafkaMessagingStepConfig,
            JMS: JmsMessagingStepConfig,
            RABBITMQ: JmsMessagingStepConfig,
            MQTT: MqttMessagingStepConfig,
            AWS_SQS: null
            """)
    private Object config;

}

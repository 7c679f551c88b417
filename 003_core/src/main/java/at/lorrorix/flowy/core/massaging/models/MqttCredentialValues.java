/*
 * MQTT broker settings that also inherit the optional PEM fields for TLS. MqttClientManager builds
 * the broker URI from scheme, host and port and generates a client id when clientId is null.
 * Lombok's all-args constructor covers only the fields declared here.
 */
package at.lorrorix.flowy.core.massaging.models;

import at.lorrorix.flowy.core.enums.MqttScheme;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class MqttCredentialValues extends SslCredentialValues {

    @NotNull
    private MqttScheme scheme;

    @NotBlank
    private String host;

    @NotNull
    @Positive
    private Integer port;

    @NotBlank
    private String topic;

    private String username;
    private String password;
    private String clientId;

}

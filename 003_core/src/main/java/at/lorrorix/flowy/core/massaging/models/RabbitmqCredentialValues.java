package at.lorrorix.flowy.core.massaging.models;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-args constructor covers only these fields; SSL values come via setters. Without a
 * virtual host the client's default is used.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class RabbitmqCredentialValues extends SslCredentialValues {

    @NotBlank
    private String host;

    @NotNull
    @Positive
    private Integer port;

    private String username;
    private String password;
    private String virtualHost;

    /**
     * Name of the queue: triggers consume from it, the messaging step publishes to it over the
     * default exchange.
     */
    private String routingKey;

}

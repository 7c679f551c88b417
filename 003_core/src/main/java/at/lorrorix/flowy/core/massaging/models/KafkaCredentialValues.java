/*
 * Kafka connection settings: bootstrap servers and topic must be non-blank when validated, and
 * groupId may be left null.
 */
package at.lorrorix.flowy.core.massaging.models;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class KafkaCredentialValues {

    @NotBlank
    private String bootstrapServers;

    @NotBlank
    private String topic;

    private String groupId;

}

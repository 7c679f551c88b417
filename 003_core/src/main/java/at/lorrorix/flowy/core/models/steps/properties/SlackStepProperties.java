package at.lorrorix.flowy.core.models.steps.properties;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * An empty channel id falls back to the channel of the credential.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public final class SlackStepProperties extends MessageStepProperties {

    @Schema(description = "Supported: scripting, raw value.")
    private String channelId;

}

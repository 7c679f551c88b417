/*
 * Lombok bean holding a Slack token and channel ID, both of which must be non-blank when bean
 * validation runs.
 */
package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class SlackCredentialValues {

    @NotBlank
    private String token;

    @NotBlank
    private String channelId;

}

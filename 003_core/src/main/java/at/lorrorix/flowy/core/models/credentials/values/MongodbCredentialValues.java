package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * MongoDB credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class MongodbCredentialValues {

    /**
     * MongoDB connection string.
     */
    @NotBlank
    private String url;

    /**
     * Client key.
     */
    private String clientKey;

}

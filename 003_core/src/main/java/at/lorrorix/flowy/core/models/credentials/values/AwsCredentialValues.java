package at.lorrorix.flowy.core.models.credentials.values;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * AWS credential values.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public final class AwsCredentialValues {

    /**
     * AWS access key ID.
     */
    @NotBlank
    private String accessKeyId;

    /**
     * AWS secret access key.
     */
    @NotBlank
    private String secretKey;

    /**
     * AWS region.
     */
    @NotBlank
    private String region;

    /**
     * Default S3 bucket name.
     */
    private String s3Bucket;

    /**
     * Custom AWS endpoint host.
     */
    private String host;

}

/*
 * Step failure with a fixed message for a missing S3 bucket.
 */
package at.lorrorix.flowy.processing.exceptions;

public final class S3BucketRequiredException extends ProcessStepsException {


    public S3BucketRequiredException() {
        super("S3 bucket is required");
    }

}

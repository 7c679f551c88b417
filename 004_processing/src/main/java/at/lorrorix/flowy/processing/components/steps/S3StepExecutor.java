/*
 * Runs one S3 step (list, upload, download or delete) against an S3 or S3-compatible endpoint.
 * execute resolves the named AWS credentials through the step cache and requires a bucket in those
 * credentials. It then builds a short-lived S3Client with an optional endpoint override and
 * dispatches on the step's action. Each action casts the step fields to its own field type and
 * resolves path and key from the per-event cache, and the object key is path and key joined with
 * no separator. The outcome is wrapped in a map with "isSuccess" and "data" and written to the
 * step's target object, even when the action fails.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.CacheFile;
import at.lorrorix.flowy.core.models.credentials.values.AwsCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.S3StepProperties;
import at.lorrorix.flowy.core.models.steps.properties.s3.CreateS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.DeleteS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.ListS3StepFields;
import at.lorrorix.flowy.core.models.steps.properties.s3.ReadS3StepFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.exceptions.S3BucketRequiredException;
import at.lorrorix.flowy.processing.models.StepArguments;
import at.lorrorix.flowy.processing.services.CacheFileService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

@Component
@RequiredArgsConstructor
public final class S3StepExecutor implements StepExecutor<S3StepProperties> {

    /**
     * stepsCache holds per-event values that step fields refer to, and it receives the result map.
     * cacheFileService stores downloaded objects as cache files, and objectMapper serializes
     * non-string upload content to JSON.
     */
    private final CacheFileService cacheFileService;
    private final StepsCache stepsCache;
    private final CredentialsManager credentialsManager;
    private final ObjectMapper objectMapper;

    @Override
    public void execute(final StepArguments<S3StepProperties> stepArguments) {
        var properties = stepArguments.getStep().getProperties();
        var credentials = getCredentials(stepArguments);

        // The bucket comes from the credential values, not from the step fields, so one credential
        // is tied to one bucket.
        if (!StringUtils.hasLength(credentials.getS3Bucket())) {
            throw new S3BucketRequiredException();
        }

        var awsBasicCredentials = AwsBasicCredentials.create(credentials.getAccessKeyId(), credentials.getSecretKey());

        final var staticCredentialsProvider = StaticCredentialsProvider.create(awsBasicCredentials);
        // A region is always set from the credentials, even when a host is given. The host, when
        // present, replaces the AWS endpoint, so S3-compatible services can be used.
        var builder = S3Client.builder()
                .credentialsProvider(staticCredentialsProvider)
                .region(Region.of(credentials.getRegion()));

        if (StringUtils.hasLength(credentials.getHost())) {
            builder.endpointOverride(URI.create(credentials.getHost()));
        }

        // A new client is built and closed on every execution. The finally block below runs before
        // the close, while the client still exists.
        try (final var s3Client = builder.build()) {
            var s3Response = new HashMap<String, Object>();
            // isSuccess starts as true and is flipped only when the action throws. On failure
            // "data" is never put, so the stored map holds only isSuccess=false.
            s3Response.put("isSuccess", true);

            try {
                var e = execute(stepArguments, s3Client, credentials.getS3Bucket());
                s3Response.put("data", e);

            } catch (Exception exception) {
                s3Response.put("isSuccess", false);
                throw exception;

            } finally {
                // This write happens on both success and failure, and the exception is rethrown
                // only after it.
                if (properties.getFields().getTargetObject() != null) {
                    stepsCache.set(stepArguments.getEventEntity().getId(), properties.getFields().getTargetObject(), s3Response);
                }
            }
        }
    }

    @Override
    public StepType getType() {
        return StepType.S3;
    }

    /**
     * LIST returns the listing and READ returns a CacheFile. CREATE and DELETE return null, so
     * their stored "data" is null. Any other action raises IncompatibleClassChangeError.
     */
    private Object execute(final StepArguments<S3StepProperties> stepArguments, final S3Client s3Client, final String s3Bucket) {
        Object o;
        var properties = stepArguments.getStep().getProperties();
        switch (properties.getAction()) {
            case LIST -> {
                o = list(stepArguments, s3Client, s3Bucket);
            }
            case CREATE -> {
                create(stepArguments, s3Client, s3Bucket);
                o = null;
            }
            case READ -> {
                o = read(stepArguments, s3Client, s3Bucket);
            }
            case DELETE -> {
                delete(stepArguments, s3Client, s3Bucket);
                o = null;
            }
            default -> throw new IncompatibleClassChangeError();
        }
        return o;
    }


    private List<Map<String, Object>> list(final StepArguments<S3StepProperties> stepArguments, final S3Client s3Client, final String bucket) {
        var properties = stepArguments.getStep().getProperties();
        var listS3StepFields = (ListS3StepFields) properties.getFields();

        // A null resolved path leaves the prefix unset, so the listing is not narrowed by prefix.
        String prefix = stepsCache.safeGet(stepArguments.getEventEntity().getId(), listS3StepFields.getPath(), String.class);

        var listRequest = ListObjectsRequest.builder()
                .bucket(bucket)
                .prefix(prefix)
                .build();

        // One ListObjects call is made, and only the objects in that single response are mapped.
        // Each becomes a map of etag, key, and lastModified as an ISO-8601 UTC instant string.
        return s3Client.listObjects(listRequest).contents().stream().map(o -> {
            var s3element = new HashMap<String, Object>();
            s3element.put("etag", o.eTag());
            s3element.put("key", o.key());
            s3element.put("lastModified", DateTimeFormatter.ISO_INSTANT.format(o.lastModified()));
            return s3element;
        }).collect(Collectors.toList());
    }


    @SneakyThrows
    private void create(final StepArguments<S3StepProperties> stepArguments, final S3Client s3Client, final String bucket) {
        var properties = stepArguments.getStep().getProperties();
        var createS3StepFields = (CreateS3StepFields) properties.getFields();

        RequestBody requestBody;
        // In binary mode the content expression should point to a cached file. A missing file
        // uploads an empty object.
        if (createS3StepFields.isBinary()) {
            try {
                var cacheFile = stepsCache.get(stepArguments.getEventEntity().getId(), createS3StepFields.getContent(), CacheFile.class);
                if (cacheFile == null) {
                    requestBody = RequestBody.empty();
                } else {
                    requestBody = RequestBody.fromBytes(cacheFile.getFile());
                }
            } catch (ClassCastException e) {
                // the cached value is not a file, so it is uploaded as text
                requestBody = getStringContent(stepArguments.getEventEntity().getId(), createS3StepFields.getContent());
            } catch (NoSuchMethodError e) {
                // A NoSuchMethodError while reading the cached file also leads to an empty upload
                // instead of a failure.
                requestBody = RequestBody.empty();
            }
        } else {
            requestBody = getStringContent(stepArguments.getEventEntity().getId(), createS3StepFields.getContent());
        }

        String key = stepsCache.safeGet(stepArguments.getEventEntity().getId(), createS3StepFields.getKey(), String.class);
        String path = stepsCache.safeGet(stepArguments.getEventEntity().getId(), createS3StepFields.getPath(), String.class);

        // Path and key are concatenated with no separator. Path "reports/" and key "a.txt" give
        // "reports/a.txt", but path "reports" gives "reportsa.txt". A null path uses the key
        // alone.
        var objectRequest = PutObjectRequest.builder()
                .bucket(bucket)
                .key(path != null ? path + key : key)
                .build();

        s3Client.putObject(objectRequest, requestBody);
    }

    @SneakyThrows
    private @NotNull RequestBody getStringContent(final long eventId, @NotNull final String contentPath) {
        Object content = stepsCache.safeGet(eventId, contentPath, Object.class);
        if (content == null) {
            return RequestBody.empty();
        }
        return RequestBody.fromString(content instanceof String contentString ? contentString : objectMapper.writeValueAsString(content));
    }

    private void delete(StepArguments<S3StepProperties> stepArguments, final S3Client s3Client, final String bucket) {
        var properties = stepArguments.getStep().getProperties();
        var deleteS3StepFields = (DeleteS3StepFields) properties.getFields();

        // The key is composed the same way as in create, so an object uploaded with a given path
        // and key is deleted with the same pair.
        String path = stepsCache.safeGet(stepArguments.getEventEntity().getId(), deleteS3StepFields.getPath(), String.class);
        String key = stepsCache.safeGet(stepArguments.getEventEntity().getId(), deleteS3StepFields.getKey(), String.class);

        DeleteObjectRequest deleteRequest = DeleteObjectRequest.builder()
                .bucket(bucket)
                .key(path != null ? path + key : key)
                .build();

        s3Client.deleteObject(deleteRequest);
    }


    @SneakyThrows
    private CacheFile read(final StepArguments<S3StepProperties> stepArguments, final S3Client s3Client, final String bucket) {
        var properties = stepArguments.getStep().getProperties();
        var readS3StepFields = (ReadS3StepFields) properties.getFields();

        // The path is read as any object and joined through string concatenation, so a non-string
        // path contributes its toString() text.
        Object path = stepsCache.safeGet(stepArguments.getEventEntity().getId(), readS3StepFields.getPath(), Object.class);
        // The key is the only value resolved with nonNullSafeGet, which means a download needs a
        // key even when it may be empty elsewhere.
        String key = stepsCache.nonNullSafeGet(stepArguments.getEventEntity().getId(), readS3StepFields.getKey(), String.class);

        var getRequest = GetObjectRequest.builder()
                .bucket(bucket)
                .key(path != null ? path + key : key)
                .build();

        var responseInputStream = s3Client.getObject(getRequest);
        // The whole object is read into memory, and the cache file takes the key's last path
        // element as its name. For example, "docs/a.pdf" becomes "a.pdf". The file is tied to this
        // step's log id.
        return cacheFileService.createCacheFile(
                stepArguments.getStepLogId(),
                null,
                Paths.get(key).getFileName().toString(),
                responseInputStream.readAllBytes()
        );
    }

    private AwsCredentialValues getCredentials(final StepArguments<S3StepProperties> stepArguments) {
        var properties = stepArguments.getStep().getProperties();
        // The credential name is a cache expression, resolved per event before the values are
        // loaded as AWS access key, secret, region, host and bucket.
        String credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
        return credentialsManager.getValues(credentialName, AwsCredentialValues.class);
    }
}

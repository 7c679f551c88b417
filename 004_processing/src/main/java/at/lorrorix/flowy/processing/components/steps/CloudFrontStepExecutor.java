/*
 * Runs one CloudFront action per step: it builds a client from AWS credentials whose name is read
 * from the event's StepsCache, dispatches on the step's action, and reads distribution ids and
 * origin values from that cache under the event's id. Create, list and update write the SDK result
 * back to the cache under the step's target object as plain maps and lists; delete writes nothing.
 * Update and delete pass the ETag from a preceding read as If-Match, and delete first disables the
 * distribution and then deletes it with the ETag that update returned.
 */
package at.lorrorix.flowy.processing.components.steps;

import at.lorrorix.flowy.core.components.CredentialsManager;
import at.lorrorix.flowy.core.enums.StepType;
import at.lorrorix.flowy.core.models.credentials.values.AwsCredentialValues;
import at.lorrorix.flowy.core.models.steps.properties.CloudFrontStepProperties;
import at.lorrorix.flowy.core.models.steps.properties.TargetObjectProperties;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.CreateCloudFrontStepFields;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.DeleteCloudFrontStepFields;
import at.lorrorix.flowy.core.models.steps.properties.cloudfront.UpdateCloudFrontStepFields;
import at.lorrorix.flowy.processing.components.StepsCache;
import at.lorrorix.flowy.processing.models.StepArguments;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudfront.CloudFrontClient;
import software.amazon.awssdk.services.cloudfront.model.CreateDistributionRequest;
import software.amazon.awssdk.services.cloudfront.model.DeleteDistributionRequest;
import software.amazon.awssdk.services.cloudfront.model.DistributionConfig;
import software.amazon.awssdk.services.cloudfront.model.GetDistributionConfigRequest;
import software.amazon.awssdk.services.cloudfront.model.GetDistributionRequest;
import software.amazon.awssdk.services.cloudfront.model.ListDistributionsRequest;
import software.amazon.awssdk.services.cloudfront.model.Origin;
import software.amazon.awssdk.services.cloudfront.model.Origins;
import software.amazon.awssdk.services.cloudfront.model.UpdateDistributionRequest;

@Component
@RequiredArgsConstructor
public final class CloudFrontStepExecutor implements StepExecutor<CloudFrontStepProperties> {

    private final StepsCache stepsCache;

    private final CredentialsManager credentialsManager;

    private final ObjectMapper objectMapper;

    @Override
    public void execute(final StepArguments<CloudFrontStepProperties> stepArguments) {
        final var credentials = getCredentials(stepArguments);

        // The region string comes from the stored credentials; Region.of accepts any name, so an
        // unknown region only fails when a request is sent.
        final var awsBasicCredentials = AwsBasicCredentials.create(credentials.getAccessKeyId(), credentials.getSecretKey());
        final var staticCredentialsProvider = StaticCredentialsProvider.create(awsBasicCredentials);
        final var builder = CloudFrontClient
                .builder()
                .credentialsProvider(staticCredentialsProvider)
                .region(Region.of(credentials.getRegion()));

        // A non-empty host sends requests to that URI instead of the SDK's default CloudFront
        // endpoint; null or empty keeps the default.
        if (StringUtils.hasLength(credentials.getHost())) {
            builder.endpointOverride(URI.create(credentials.getHost()));
        }

        // A new client is built and closed for every step execution, so no connection state
        // outlives one action.
        try (final var cloudFrontClient = builder.build()) {
            execute(stepArguments, cloudFrontClient);
        }
    }

    @Override
    public StepType getType() {
        return StepType.CLOUD_FRONT;
    }

    private void execute(final StepArguments<CloudFrontStepProperties> stepArguments, final CloudFrontClient cloudFrontClient) {
        final var properties = stepArguments.getStep().getProperties();
        // Each action maps to one private method; an action value without a case here does
        // nothing.
        switch (properties.getAction()) {
            case CREATE -> create(stepArguments, cloudFrontClient);
            case LIST -> list(stepArguments, cloudFrontClient);
            case UPDATE -> update(stepArguments, cloudFrontClient);
            case DELETE -> delete(stepArguments, cloudFrontClient);
        }
    }

    private void create(final StepArguments<CloudFrontStepProperties> stepArguments, final CloudFrontClient cloudFrontClient) {
        // The step's generic fields are converted into the create-specific shape; each action
        // converts into its own fields class.
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), CreateCloudFrontStepFields.class);

        // Retrieve the origin domain name and id from the cache
        final var domainName = stepsCache.get(stepArguments.getEventEntity().getId(), fields.getDomainName(), String.class);
        // The step fields name cache entries, and the actual origin domain name and id are the
        // values stored under those names for this event.
        final var domainId = stepsCache.get(stepArguments.getEventEntity().getId(), fields.getDomainId(), String.class);

        // Define the origin for the distribution using the domain name
        final var origin = Origin.builder().domainName(domainName).id(domainId).build();

        // Create the origins for the distribution
        final var origins = Origins.builder().items(origin).quantity(1).build();

        // Create a distribution config
        final var configBuilder = DistributionConfig.builder().callerReference(UUID.randomUUID().toString());

        if (fields.getDistributionComment() != null) {
            configBuilder.comment(fields.getDistributionComment());
        }

        // The origins object must state quantity 1 to match its single item; the distribution is
        // created enabled.
        final var config = configBuilder.enabled(true).origins(origins).build();

        // Create a distribution request
        final var request = CreateDistributionRequest.builder().distributionConfig(config).build();

        // Create the distribution
        final var response = cloudFrontClient.createDistribution(request);

        // Store the created distribution in the cache
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), plainValues(response.distribution().toBuilder()));
    }

    private void list(final StepArguments<CloudFrontStepProperties> stepArguments, final CloudFrontClient cloudFrontClient) {
        // Listing takes no filter, so only the target object is read from the fields.
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), TargetObjectProperties.class);

        // Create a request to list distributions
        final var request = ListDistributionsRequest.builder().build();

        // List all distributions
        final var response = cloudFrontClient.listDistributions(request);

        // Store the list response in the cache
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), plainValues(response.toBuilder()));
    }

    private void update(final StepArguments<CloudFrontStepProperties> stepArguments, final CloudFrontClient cloudFrontClient) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), UpdateCloudFrontStepFields.class);

        // The distribution id, like the origin values in create, is looked up in the cache under
        // the name the fields give.
        final var distributionId = stepsCache.get(stepArguments.getEventEntity().getId(), fields.getDistributionId(), String.class);

        // Retrieve the existing distribution configuration
        final var getConfigRequest = GetDistributionConfigRequest.builder().id(distributionId).build();
        // The response carries both the current config and its ETag; the update below must send
        // that ETag, and the service rejects it if the distribution changed in between.
        final var getConfigResponse = cloudFrontClient.getDistributionConfig(getConfigRequest);

        // Change the comment if one is provided
        final var configBuilder = getConfigResponse.distributionConfig().toBuilder();
        // Starting from the fetched config keeps every other setting; only the comment changes,
        // and with no comment given the config is sent back unchanged.
        if (fields.getDistributionComment() != null) {
            configBuilder.comment(fields.getDistributionComment());
        }

        final var config = configBuilder.build();

        // Create an update request
        final var updateRequest = UpdateDistributionRequest.builder()
                .id(distributionId)
                .ifMatch(getConfigResponse.eTag())
                .distributionConfig(config)
                .build();

        // Perform the update
        final var updateResponse = cloudFrontClient.updateDistribution(updateRequest);
        // The stored value is the updated distribution, including its new ETag-independent config
        // and status, as a plain map.
        stepsCache.set(stepArguments.getEventEntity().getId(), fields.getTargetObject(), plainValues(updateResponse.distribution().toBuilder()));
    }

    private void delete(final StepArguments<CloudFrontStepProperties> stepArguments, final CloudFrontClient cloudFrontClient) {
        final var fields = objectMapper.convertValue(stepArguments.getStep().getProperties().getFields(), DeleteCloudFrontStepFields.class);

        final var distributionId = stepsCache.get(stepArguments.getEventEntity().getId(), fields.getDistributionId(), String.class);

        // First, disable the distribution (set enabled to false)
        final var getRequest = GetDistributionRequest.builder().id(distributionId).build();
        // The full distribution is fetched here, and its embedded config is what gets resent with
        // only enabled flipped to false.
        final var getResponse = cloudFrontClient.getDistribution(getRequest);

        final var updateRequest = UpdateDistributionRequest.builder()
                .id(distributionId)
                .ifMatch(getResponse.eTag())
                .distributionConfig(getResponse.distribution().distributionConfig().toBuilder().enabled(false).build())
                .build();

        final var updateResponse = cloudFrontClient.updateDistribution(updateRequest);

        // Now delete the distribution; the update gave it a new ETag, which the delete must name
        final var deleteRequest = DeleteDistributionRequest.builder().id(distributionId).ifMatch(updateResponse.eTag()).build();

        // The delete result is not stored, so a later step finds no target object for this action.
        cloudFrontClient.deleteDistribution(deleteRequest);
    }

    /**
     * The SDK's builders have bean getters: read by Jackson they give maps and lists of plain
     * values under the API's field names (id, distributionConfig, distributionList, ...).
     */
    private Map<String, Object> plainValues(final Object sdkBuilder) {
        // The anonymous TypeReference subclass keeps the generic Map<String, Object> type for
        // Jackson; e.g. a distribution builder becomes a map with keys such as id and
        // distributionConfig, nested as further maps.
        return objectMapper.convertValue(sdkBuilder, new TypeReference<Map<String, Object>>() {});
    }

    private AwsCredentialValues getCredentials(final StepArguments<CloudFrontStepProperties> stepArguments) {
        final var properties = stepArguments.getStep().getProperties();
        // The credential name itself comes from the cache under the name the step properties give,
        // then the credentials manager resolves it to AWS values.
        final var credentialName = stepsCache.safeGet(stepArguments.getEventEntity().getId(), properties.getCredentialName(), String.class);
        return credentialsManager.getValues(credentialName, AwsCredentialValues.class);
    }
}

/*
 * Runs a five-step S3 process against a LocalS3 server started in memory inside the test, then
 * checks both the step results and the bucket itself through a separate AWS SDK client. That
 * client creates the bucket first, and the credential then points the steps at that bucket through
 * its host endpoint. The server is shut down in finally, whether the assertions pass or not.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * S3 step against an in-memory S3-compatible server (LocalS3).
 */
class S3StepTest extends StepTestSupport {

    @Test
    void s3StepCreatesListsReadsAndDeletesObjects() throws Exception {
        // A free port is found by binding a ServerSocket to 0 and closing it, and that number is
        // then given to LocalS3 to bind itself.
        final int s3Port;
        try (var socket = new ServerSocket(0)) {
            s3Port = socket.getLocalPort();
        }
        final LocalS3 server = LocalS3.builder().port(s3Port).mode(LocalS3Mode.IN_MEMORY).build();
        server.start();
        final String endpoint = "http://127.0.0.1:" + s3Port;
        final String bucket = unique("flowy-bucket");
        try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(endpoint)).region(Region.EU_CENTRAL_1).forcePathStyle(true)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key-id", "secret"))).build()) {
            // The bucket must exist before the process runs, because every step in the definition
            // uses it.
            s3.createBucket(b -> b.bucket(bucket));
            final String credential = createCredential(ProcessCredentialType.AWS, Map.of("accessKeyId", "key-id", "secretKey", "secret",
                    "region", "eu-central-1", "s3Bucket", bucket, "host", endpoint), "secretKey");

            // Step 3 writes the data read in step 2 to copy/hello.txt with binary true. Step 4
            // deletes the original, and step 5 lists the whole bucket.
            final var body = run("""
                    {"steps":[
                      {"id":1,"name":"create","type":"S3","properties":{"action":"CREATE","credentialName":"%1$s","fields":{
                        "path":"in/","key":"hello.txt","content":"$.restRequest.requestBody.content","targetObject":"$.restResponse.body.created"}}},
                      {"id":2,"name":"read","type":"S3","properties":{"action":"READ","credentialName":"%1$s","fields":{
                        "path":"in/","key":"hello.txt","targetObject":"$.read"}}},
                      {"id":3,"name":"copy","type":"S3","properties":{"action":"CREATE","credentialName":"%1$s","fields":{
                        "path":"copy/","key":"hello.txt","content":"$.read.data","binary":true}}},
                      {"id":4,"name":"delete","type":"S3","properties":{"action":"DELETE","credentialName":"%1$s","fields":{
                        "path":"in/","key":"hello.txt","targetObject":"$.restResponse.body.deleted"}}},
                      {"id":5,"name":"list","type":"S3","properties":{"action":"LIST","credentialName":"%1$s","fields":{
                        "targetObject":"$.restResponse.body.list"}}}
                    ]}""".formatted(credential), """
                    {"content":"hello s3"}""");

            assertThat(body.at("/created/isSuccess").asBoolean()).isTrue();
            assertThat(body.at("/deleted/isSuccess").asBoolean()).isTrue();
            // After the delete only the copy is left, so the list holds exactly one object, with
            // key copy/hello.txt.
            assertThat(body.at("/list/data")).hasSize(1);
            assertThat(body.at("/list/data/0/key").asText()).isEqualTo("copy/hello.txt");
            // Reading through the SDK client confirms that the copied object holds the original
            // text.
            assertThat(s3.getObjectAsBytes(b -> b.bucket(bucket).key("copy/hello.txt")).asUtf8String()).isEqualTo("hello s3");
        } finally {
            // Runs even when an assertion fails, so the in-memory server does not outlive the
            // test.
            server.shutdown();
        }
    }
}

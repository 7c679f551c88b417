/*
 * Exposes one POST endpoint per credential type under /process-credential/test, so a client can
 * check a set of credential values. Each handler binds the JSON body into a
 * ProcessCredentialTestRequest typed to that credential's values class and lets bean validation
 * run on it. It then hands the whole request to the matching method of the shared
 * CredentialsTester and returns that ProcessCredentialTest result unchanged. The controller keeps
 * no state of its own; the path segment alone decides which values class the body is read as and
 * which tester method runs.
 */
package at.lorrorix.flowy.admin.features.process_credential_test;

import at.lorrorix.flowy.core.massaging.models.JmsCredentialValues;
import at.lorrorix.flowy.core.massaging.models.KafkaCredentialValues;
import at.lorrorix.flowy.core.massaging.models.MqttCredentialValues;
import at.lorrorix.flowy.core.massaging.models.RabbitmqCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.AwsCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.FlowyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.ImapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JdbcCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.JwtCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.LdapCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.MongodbCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OpenAICredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.OutlookCalendarCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSenseConnectECredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.PaymentSensePacCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SlackCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SmtpCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.SshKeyCredentialValues;
import at.lorrorix.flowy.core.models.credentials.values.TwilioCredentialValues;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.FtpCredentialValues;
import at.lorrorix.flowy.core.steps.ftp.credentialvalues.SftpCredentialValues;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The security requirement only marks these endpoints in the generated OpenAPI description as
 * needing the X-Auth-Token scheme; the annotation does not by itself reject unauthenticated calls.
 */
@SecurityRequirement(name = "X-Auth-Token")
@RequiredArgsConstructor
@RestController
@RequestMapping("/process-credential/test")
final class ProcessCredentialTestController {

    /**
     * The only collaborator, injected through the Lombok-generated constructor; every handler
     * delegates to it, so a new credential type needs both a method here and a matching method on
     * the tester.
     */
    private final CredentialsTester credentialsTester;


    @PostMapping("/jdbc")
    ProcessCredentialTest testJdbcProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<JdbcCredentialValues> values) {
        // The full request is forwarded rather than just its values, so the tester also receives
        // the encryptedFields list.
        return credentialsTester.jdbc(values);
    }


    @PostMapping("/mongodb")
    ProcessCredentialTest testMongodbProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<MongodbCredentialValues> values) {
        return credentialsTester.mongodb(values);
    }


    @PostMapping("/smtp")
    ProcessCredentialTest testSmtpProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<SmtpCredentialValues> values) {
        return credentialsTester.smtp(values);
    }


    /**
     * FTP and SFTP are separate paths because their bodies bind to two different values classes; a
     * body posted to /ftp is always read as FtpCredentialValues.
     */
    @PostMapping("/ftp")
    ProcessCredentialTest testFtpProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<FtpCredentialValues> values) {
        return credentialsTester.ftp(values);
    }


    @PostMapping("/sftp")
    ProcessCredentialTest testSftpProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<SftpCredentialValues> values) {
        return credentialsTester.sftp(values);
    }


    @PostMapping("/imap")
    ProcessCredentialTest testImapProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<ImapCredentialValues> values) {
        return credentialsTester.imap(values);
    }


    @PostMapping("/twilio")
    ProcessCredentialTest testTwilioProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<TwilioCredentialValues> values) {
        return credentialsTester.twilio(values);
    }


    @PostMapping("/jwt")
    ProcessCredentialTest testJwtProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<JwtCredentialValues> values) {
        return credentialsTester.jwt(values);
    }


    @PostMapping("/slack")
    ProcessCredentialTest testSlackProcessCredential(@Valid @RequestBody ProcessCredentialTestRequest<SlackCredentialValues> values) {
        return credentialsTester.slack(values);
    }


    /**
     * From here on the method names drop the Process prefix, but routing depends only on the
     * mapping path, so the names carry no behaviour.
     */
    @PostMapping("/flowy")
    ProcessCredentialTest testFlowyCredential(@Valid @RequestBody ProcessCredentialTestRequest<FlowyCredentialValues> values) {
        return credentialsTester.flowy(values);
    }


    @PostMapping("/aws")
    ProcessCredentialTest testAwsCredential(@Valid @RequestBody ProcessCredentialTestRequest<AwsCredentialValues> values) {
        return credentialsTester.aws(values);
    }


    /**
     * The Kafka, JMS, RabbitMQ and MQTT values classes come from the messaging models package
     * rather than the credential values package; only the imports differ, and the handling is the
     * same.
     */
    @PostMapping("/kafka")
    ProcessCredentialTest testKafkaCredential(@Valid @RequestBody ProcessCredentialTestRequest<KafkaCredentialValues> values) {
        return credentialsTester.kafka(values);
    }


    @PostMapping("/jms")
    ProcessCredentialTest testJmsCredential(@Valid @RequestBody ProcessCredentialTestRequest<JmsCredentialValues> values) {
        return credentialsTester.jms(values);
    }


    @PostMapping("/payment-sense-pac")
    ProcessCredentialTest testPaymentSensePacCredential(@Valid @RequestBody ProcessCredentialTestRequest<PaymentSensePacCredentialValues> values) {
        return credentialsTester.paymentSensePac(values);
    }


    @PostMapping("/payment-sense-connect-e")
    ProcessCredentialTest testPaymentSenseConnectECredential(@Valid @RequestBody ProcessCredentialTestRequest<PaymentSenseConnectECredentialValues> values) {
        return credentialsTester.paymentSenseConnectE(values);
    }


    @PostMapping("/rabbitmq")
    ProcessCredentialTest testRabbitmqCredential(@Valid @RequestBody ProcessCredentialTestRequest<RabbitmqCredentialValues> values) {
        return credentialsTester.rabbitmq(values);
    }


    @PostMapping("/mqtt")
    ProcessCredentialTest testMqttCredential(@Valid @RequestBody ProcessCredentialTestRequest<MqttCredentialValues> values) {
        return credentialsTester.mqtt(values);
    }


    @PostMapping("/open-ai")
    ProcessCredentialTest testOpenAICredential(@Valid @RequestBody ProcessCredentialTestRequest<OpenAICredentialValues> values) {
        return credentialsTester.openAI(values);
    }


    @PostMapping("/ldap")
    ProcessCredentialTest testLdapCredential(@Valid @RequestBody ProcessCredentialTestRequest<LdapCredentialValues> values) {
        return credentialsTester.ldap(values);
    }


    @PostMapping("/ssh")
    ProcessCredentialTest testSshCredential(@Valid @RequestBody ProcessCredentialTestRequest<SshCredentialValues> values) {
        return credentialsTester.ssh(values);
    }


    /**
     * /ssh and /ssh-key bind to different values classes, so a client must post to the path whose
     * class matches the fields it sends.
     */
    @PostMapping("/ssh-key")
    ProcessCredentialTest testSshKeyCredential(@Valid @RequestBody ProcessCredentialTestRequest<SshKeyCredentialValues> values) {
        return credentialsTester.sshKey(values);
    }


    @PostMapping("/outlook-calendar")
    ProcessCredentialTest testOutlookCalendarCredential(@Valid @RequestBody ProcessCredentialTestRequest<OutlookCalendarCredentialValues> values) {
        return credentialsTester.outlookCalendar(values);
    }

}

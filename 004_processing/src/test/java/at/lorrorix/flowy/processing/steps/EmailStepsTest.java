/*
 * Runs the EMAIL and IMAP process steps end to end against an in-memory GreenMail server that both
 * tests share. Each test registers a mail account and stores a credential pointing at the server's
 * bound port. It then runs a process through the inherited run helper and checks either the mail
 * the server received or the JSON response body the steps produced. The server lives for the whole
 * class, so addresses and mailboxes are made unique per test, and mail left by the other test does
 * not match these checks.
 */
package at.lorrorix.flowy.processing.steps;

import at.lorrorix.flowy.core.enums.ProcessCredentialType;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * EMAIL (SMTP) and IMAP steps against a GreenMail server.
 */
class EmailStepsTest extends StepTestSupport {

    /**
     * Started once before all tests and stopped after them, so received messages accumulate across
     * both tests.
     */
    private static GreenMail greenMail;

    @BeforeAll
    static void startMailServer() {
        // Dynamic ports avoid clashes with fixed ports. This is why the credentials below read the
        // bound port from getSmtp() and getImap() instead of hard-coding one.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
    }

    @AfterAll
    static void stopMailServer() {
        greenMail.stop();
    }

    @Test
    void emailStepRendersTemplateAndSendsWithAttachment() throws Exception {
        // The SMTP login "sender" with password "mail-pw" must match the username and password
        // stored in the credential, or the step cannot authenticate.
        greenMail.setUser("sender@flowy.test", "sender", "mail-pw");
        final String credential = createCredential(ProcessCredentialType.SMTP, Map.of(
                "host", "127.0.0.1", "port", greenMail.getSmtp().getPort(), "username", "sender",
                "senderAddress", "sender@flowy.test", "password", "mail-pw"), "password");
        // The MUSTACHE template's {{name}} placeholder is filled from the step's variables, so the
        // request's name value ends up in the rendered HTML body.
        final String template = unique("mail-template");
        jdbc.update("insert into text_template (name, body, engine, type, created_on, modified_on) values (?, ?, 'MUSTACHE', 'HTML', now(), now())",
                template, "<p>Hello {{name}}, your order is ready.</p>");
        final String to = unique("anna") + "@flowy.test";

        // The step reads the recipient, the name variable and the attachment content from the
        // request body by cache path, while cc and subject are literals. The attachment order.txt
        // therefore carries the text "2 apples".
        run("""
                {"steps":[
                  {"id":1,"name":"mail","type":"EMAIL","properties":{"credentialName":"%s","to":"$.restRequest.requestBody.to",
                    "cc":["boss@flowy.test"],"textTemplate":"%s","variables":{"subject":"Your order","name":"$.restRequest.requestBody.name"},
                    "attachments":[{"name":"order.txt","content":"$.restRequest.requestBody.order","contentType":"TEXT_PLAIN"}]}}
                ]}""".formatted(credential, template), """
                {"to":"%s","name":"Anna","order":"2 apples"}""".formatted(to));

        // Waits up to 5000 ms for at least one message. The other test may also have delivered
        // mail, so the message is picked by recipient below.
        assertThat(greenMail.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage message = null;
        // Keeps the last received message whose TO list contains the unique address. It stays null
        // if the step sent nothing to that address.
        for (final MimeMessage received : greenMail.getReceivedMessages()) {
            if (GreenMailUtil.getAddressList(received.getRecipients(Message.RecipientType.TO)).contains(to)) {
                message = received;
            }
        }
        assertThat(message).isNotNull();
        assertThat(message.getSubject()).isEqualTo("Your order");
        // The From address is the credential's senderAddress, not the login name "sender".
        assertThat(message.getFrom()[0].toString()).isEqualTo("sender@flowy.test");
        assertThat(GreenMailUtil.getAddressList(message.getRecipients(Message.RecipientType.CC))).contains("boss@flowy.test");
        // The whole raw MIME text is searched, so plain substring checks cover both the rendered
        // HTML part and the attachment's file name in its part headers.
        final String raw = GreenMailUtil.getWholeMessage(message);
        assertThat(raw).contains("Hello Anna, your order is ready.");
        assertThat(raw).contains("order.txt");
    }

    @Test
    void imapStepSearchesMarksReadAndReadsAttachments() throws Exception {
        final String mailbox = unique("inbox") + "@flowy.test";
        // The login is the mailbox address itself, matching the username stored in the credential.
        final var user = greenMail.setUser(mailbox, mailbox, "imap-pw");
        final String credential = createCredential(ProcessCredentialType.IMAP, Map.of(
                "host", "127.0.0.1", "port", greenMail.getImap().getPort(), "username", mailbox, "password", "imap-pw"), "password");
        // Puts two unread messages straight into the mailbox without SMTP: "Invoice 42" with an
        // invoice.txt attachment, and "Newsletter" without one.
        user.deliver(message(mailbox, "Invoice 42", true));
        user.deliver(message(mailbox, "Newsletter", false));

        // Step 1 searches unread mail whose subject matches the request's "Invoice". Step 2 marks
        // the first hit as read, step 3 searches unread mail again, and step 4 lists the first
        // hit's attachments. Steps 2 and 4 reuse the id from step 1 through found[0].id.
        final var body = run("""
                {"scriptEngine":"JS","steps":[
                  {"id":1,"name":"search","type":"IMAP","properties":{"action":"SEARCH","credentialName":"%1$s",
                    "fields":{"subject":"restRequest.requestBody.subject","readType":"UNREAD","targetObject":"$.restResponse.body.found"}}},
                  {"id":2,"name":"read","type":"IMAP","properties":{"action":"MARK_READ","credentialName":"%1$s",
                    "fields":{"emailId":"restResponse.body.found[0].id"}}},
                  {"id":3,"name":"unread","type":"IMAP","properties":{"action":"SEARCH","credentialName":"%1$s",
                    "fields":{"readType":"UNREAD","targetObject":"$.restResponse.body.unread"}}},
                  {"id":4,"name":"files","type":"IMAP","properties":{"action":"ATTACHMENTS","credentialName":"%1$s",
                    "fields":{"emailId":"restResponse.body.found[0].id","targetObject":"$.restResponse.body.files"}}}
                ]}""".formatted(credential), """
                {"subject":"Invoice"}""");

        assertThat(body.at("/found")).hasSize(1);
        assertThat(body.at("/found/0/subject").asText()).isEqualTo("Invoice 42");
        assertThat(body.at("/found/0/body").asText()).contains("Please pay");
        assertThat(body.at("/found/0/sender/0").asText()).isEqualTo("shop@flowy.test");
        // Only the Newsletter is still unread, which shows that MARK_READ changed the flag on the
        // server.
        assertThat(body.at("/unread")).hasSize(1);
        assertThat(body.at("/unread/0/subject").asText()).isEqualTo("Newsletter");
        assertThat(body.at("/files")).hasSize(1);
        assertThat(body.at("/files/0/filename").asText()).isEqualTo("invoice.txt");
    }

    /**
     * Builds a multipart message whose text part reads "Please pay " plus the subject. When asked,
     * it adds a second part named invoice.txt, holding "42 EUR" and marked as an attachment. The
     * session comes from the SMTP setup only to construct the message.
     */
    private static MimeMessage message(final String to, final String subject, final boolean withAttachment) throws Exception {
        final MimeMessage message = new MimeMessage(GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup()));
        message.setFrom(new InternetAddress("shop@flowy.test"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject);
        final Multipart multipart = new MimeMultipart();
        final MimeBodyPart text = new MimeBodyPart();
        text.setText("Please pay " + subject);
        multipart.addBodyPart(text);
        if (withAttachment) {
            final MimeBodyPart file = new MimeBodyPart();
            file.setText("42 EUR");
            file.setFileName("invoice.txt");
            file.setDisposition(Part.ATTACHMENT);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        // Writes the MIME headers derived from the content before the message is delivered.
        message.saveChanges();
        return message;
    }
}

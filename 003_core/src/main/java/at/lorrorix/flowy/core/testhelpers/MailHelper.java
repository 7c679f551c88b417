/*
 * Test support that drives a local mail server: sendMails submits three fixed messages over SMTP,
 * and the other public methods inspect or change the second account's mailboxes over IMAP. Each
 * public method opens its own session and store and closes them with try-with-resources, so calls
 * share no state. Reads only see what earlier calls left on the server, so sendMails must have run
 * and delivery finished before the queries find anything. getMessages turns each inbox message
 * into a map via getMessageMap, which uses getBody and getAttachment to flatten MIME content.
 */
package at.lorrorix.flowy.core.testhelpers;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.SubjectTerm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public final class MailHelper {

	/**
	 * The mail server is expected on localhost at the standard IMAP and submission ports.
	 */
	private static final String HOST = "localhost";
	private static final int IMAP_PORT = 143;
	private static final int SMTP_PORT = 587;

	/**
	 * Accounts used here share the single PASSWORD, and every IMAP method logs in as SECOND_EMAIL.
	 */
	private static final String FIRST_EMAIL = "first@docker.local";
	private static final String SECOND_EMAIL = "second@docker.local";
	private static final String THIRD_EMAIL = "third@docker.local";
	private static final String FOURTH_EMAIL = "fourth@docker.local";

	private static final String PASSWORD = "test";

	private static final String IMAP_PROTOCOL = "imap";

	private static final String INBOX_FOLDER = "INBOX";
	/**
	 * Used only as the move target in moveMessageInTrashFolderBySubject; the folder must already
	 * exist on the server.
	 */
	private static final String TRASH_FOLDER = "Trash";

	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private MailHelper() {

	}

	/**
	 * All three messages are built before any is sent, then sent in the order First, Second,
	 * Third. The third declares THIRD_EMAIL as its sender although it goes through the same sender
	 * object. Every message goes to SECOND_EMAIL, and the second and third also copy FOURTH_EMAIL.
	 */
	public static void sendMails() throws MessagingException {
		// send mail with first account
		final JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
		mailSender.setHost(HOST);
		mailSender.setPort(SMTP_PORT);
		mailSender.setUsername(FIRST_EMAIL);
		mailSender.setPassword(PASSWORD);

		// plain text
		final SimpleMailMessage firstMessage = new SimpleMailMessage();
		firstMessage.setFrom(FIRST_EMAIL);
		firstMessage.setTo(SECOND_EMAIL);
		firstMessage.setSubject("First");
		firstMessage.setText("Text");

		// html with text attachment
		final MimeMessage secondMessage = mailSender.createMimeMessage();
		// Multipart mode is required for addAttachment; without it that call fails.
		final MimeMessageHelper secondHelper = new MimeMessageHelper(secondMessage, true);
		secondHelper.setFrom(FIRST_EMAIL);
		secondHelper.setTo(SECOND_EMAIL);
		secondHelper.setCc(FOURTH_EMAIL);
		secondHelper.setSubject("Second");
		// The second argument marks the text as HTML, which getBody later returns as the message
		// body.
		secondHelper.setText("<body>html string<body/>", true);
		// The attachment bytes are decoded from a fixed Base64 literal.
		final byte[] txtBytes = Base64.getDecoder().decode("c2Vjb25kIHN0cmluZw==");
		secondHelper.addAttachment("text.txt", new ByteArrayResource(txtBytes));

		// plain text with image attachment
		final MimeMessage thirdMessage = mailSender.createMimeMessage();
		final MimeMessageHelper thirdHelper = new MimeMessageHelper(thirdMessage, true);
		thirdHelper.setFrom(THIRD_EMAIL);
		thirdHelper.setTo(SECOND_EMAIL);
		thirdHelper.setCc(FOURTH_EMAIL);
		thirdHelper.setSubject("Third");
		thirdHelper.setText("Text");
		// The image attachment bytes are decoded in the same way from a fixed Base64 literal.
		final byte[] imgBytes = Base64.getDecoder()
				.decode("/9j/4AAQSkZJRgABAQEAYABgAAD/4QAuRXhpZgAATU0AKgAAAAgAAlEAAAQAAAABAAAAAFEBAAMAAAABAAEAAAAAAAD/2wBDAAIBAQIBAQICAgICAgICAwUDAwMDAwYEBAMFBwYHBwcGBwcICQsJCAgKCAcHCg0KCgsMDAwMBwkODw0MDgsMDAz/2wBDAQICAgMDAwYDAwYMCAcIDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAz/wAARCAABAAEDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwD9/KKKKAP/2Q==");
		thirdHelper.addAttachment("image.jpg", new ByteArrayResource(imgBytes));

		mailSender.send(firstMessage);
		mailSender.send(secondMessage);
		mailSender.send(thirdMessage);
	}

	/**
	 * Flags every message as deleted in each top-level folder of the second account, not just
	 * INBOX. list() on the default folder returns only direct children, so nested subfolders are
	 * left alone.
	 */
	public static void clearMails() throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(
					HOST,
					IMAP_PORT,
					SECOND_EMAIL,
					PASSWORD);

			final Folder[] folders = store.getDefaultFolder().list();
			for (final Folder folder : folders) {
				// Read-write mode is needed to change flags.
				folder.open(Folder.READ_WRITE);
				final Message[] messages = folder.getMessages();
				for (final Message message : messages) {
					message.setFlag(Flags.Flag.DELETED, true);
				}
				// Closed inside the loop, so each folder is released before the next one is
				// opened.
				folder.close();
			}
		}
	}

	/**
	 * Returns one map per INBOX message, in folder order. The folder is opened read-only, so
	 * fetching contents does not set the SEEN flag that getSubjectsBySetSeenFlag tests.
	 */
	public static List<Map<String, Object>> getMessages() throws MessagingException, IOException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			// connect with the receiving account
			store.connect(
					HOST,
					IMAP_PORT,
					SECOND_EMAIL,
					PASSWORD);

			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_ONLY);

				final Message[] messages = folder.getMessages();
				final List<Map<String, Object>> result = new ArrayList<>();
				for (final Message message : messages) {
					result.add(getMessageMap(message));
				}
				return result;
			}
		}
	}

	/**
	 * Counts all INBOX messages, whatever their flags.
	 */
	public static int getMessageCount() throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_ONLY);
				return folder.getMessageCount();
			}
		}
	}

	public static List<String> getSubjects() throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_ONLY);
				final Message[] messages = folder.getMessages();
				final List<String> result = new ArrayList<>();
				for (final Message message : messages) {
					result.add(message.getSubject());
				}
				return result;
			}
		}
	}

	/**
	 * With set true it returns the subjects of messages already read (SEEN); with false, those
	 * still unread.
	 */
	public static List<String> getSubjectsBySetSeenFlag(final boolean set) throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_ONLY);
				// FlagTerm with true matches messages that carry the flag, and with false those
				// that lack it.
				final Message[] messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), set));
				final List<String> result = new ArrayList<>();
				for (final Message message : messages) {
					result.add(message.getSubject());
				}
				return result;
			}
		}
	}

	/**
	 * SubjectTerm matches any subject containing the text, ignoring case, so "ir" marks both First
	 * and Third.
	 */
	public static void setReadFlagBySubject(final String subject) throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_WRITE);
				final Message[] messages = folder.search(new SubjectTerm(subject));
				for (final Message message : messages) {
					message.setFlag(Flags.Flag.SEEN, true);
				}
			}
		}
	}

	/**
	 * Marks every INBOX message as read.
	 */
	public static void setReadFlagForAll() throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final Folder folder = store.getFolder(INBOX_FOLDER)) {
				folder.open(Folder.READ_WRITE);
				final Message[] messages = folder.getMessages();
				for (final Message message : messages) {
					message.setFlag(Flags.Flag.SEEN, true);
				}
			}
		}
	}

	/**
	 * The cast to IMAPFolder gives access to moveMessages, which plain Folder lacks. Subject
	 * matching works as in setReadFlagBySubject.
	 */
	public static void moveMessageInTrashFolderBySubject(final String subject) throws MessagingException {
		final Session session = Session.getInstance(new Properties());
		try (final Store store = session.getStore(IMAP_PROTOCOL)) {
			store.connect(HOST, IMAP_PORT, SECOND_EMAIL, PASSWORD);
			try (final IMAPFolder inboxFolder = (IMAPFolder) store.getFolder(INBOX_FOLDER);
					final Folder trashFolder = store.getFolder(TRASH_FOLDER)) {
				inboxFolder.open(Folder.READ_WRITE);
				trashFolder.open(Folder.READ_WRITE);
				final Message[] messages = inboxFolder.search(new SubjectTerm(subject));
				inboxFolder.moveMessages(messages, trashFolder);
			}
		}
	}

	/**
	 * Flattens one message into id, subject, body, attachment, sender, recipients and
	 * receivedDate. The cast assumes the message came from an IMAP store, which every caller here
	 * provides.
	 */
	private static Map<String, Object> getMessageMap(final Message message)
			throws MessagingException, IOException {
		final IMAPMessage imapMessage = (IMAPMessage) message;

		final Map<String, Object> messageMap = new HashMap<>();
		messageMap.put("id", imapMessage.getMessageID());
		messageMap.put("subject", imapMessage.getSubject());
		final Object content = message.getContent();
		// A MIME multipart gives the concatenated HTML from getBody; anything else gives the
		// content's string form. So the first message yields its plain text and the second its
		// HTML. The third gets an empty body, because its only text part is plain.
		messageMap.put("body", content instanceof final MimeMultipart multipart ? getBody(multipart) : content.toString());
		// Holds at most one attachment, or an empty map when there is none.
		messageMap.put("attachment", content instanceof Multipart ? getAttachment(message) : Map.of());
		messageMap.put("sender", Arrays.stream(imapMessage.getFrom()).map(Address::toString).toList());
		// getAllRecipients merges To and Cc, so the second and third messages list both
		// SECOND_EMAIL and FOURTH_EMAIL.
		messageMap.put("recipients", Arrays.stream(imapMessage.getAllRecipients()).map(Address::toString).toList());
		messageMap.put("receivedDate", imapMessage.getReceivedDate());
		return messageMap;
	}

	/**
	 * Scans only the top-level parts and returns the first one whose disposition is attachment.
	 * Later attachments, and those inside nested multiparts, are ignored.
	 */
	private static Map<String, Object> getAttachment(final Message message) throws MessagingException, IOException {
		// check if the content has attachment
		final Multipart multiPart = (Multipart) message.getContent();
		for (int partCount = 0; partCount < multiPart.getCount(); partCount++) {
			final MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
			// A part without a disposition yields null, which equalsIgnoreCase treats as no match.
			if ("attachment".equalsIgnoreCase(part.getDisposition())) {
				final Map<String, Object> attachment = new HashMap<>();
				attachment.put("filename", part.getFileName());
				final Object content = part.getContent();
				// Text parts decode to a String and are kept as text; parts that decode to an
				// InputStream are read fully and Base64-encoded.
				attachment.put("content", content instanceof final InputStream stream
						? Base64.getEncoder().encodeToString(stream.readAllBytes())
						: content.toString());
				return attachment;
			}
		}
		return Map.of();
	}

	/**
	 * Walks the parts recursively and appends only text/html leaves, skipping attachments. Plain
	 * text parts add nothing, so a message without HTML gives an empty result.
	 */
	private static String getBody(final MimeMultipart mimeMultipart) throws MessagingException, IOException {
		final var result = new StringBuilder();
		final int count = mimeMultipart.getCount();
		for (int i = 0; i < count; i++) {
			final BodyPart bodyPart = mimeMultipart.getBodyPart(i);
			if ("attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
				continue;
			}

			if (bodyPart.isMimeType("text/html")) {
				// text/html content decodes to a String, so this cast holds for HTML parts.
				final String html = (String) bodyPart.getContent();
				result.append(html);
			} else if (bodyPart.getContent() instanceof final MimeMultipart body) {
				result.append(getBody(body));
			}
		}
		return result.toString();
	}
}

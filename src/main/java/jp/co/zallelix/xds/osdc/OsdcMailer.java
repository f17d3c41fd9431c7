/*
 * Builds one notification email when constructed and sends it later. The constructor sets up the
 * SMTP session, writes a subject and a body that report the formatter result, and puts the body
 * into a multipart. addFileAttachment queues file paths, and send attaches them, sends the
 * message, and then logs the session's debug output. If setup fails, msg is left null and send
 * only logs an error.
 */
package jp.co.zallelix.xds.osdc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.Logger;

public class OsdcMailer {
	private Logger log;
	private String user = null;
	private String userPassword = null;
	/**
	 * A null value means message setup failed, and send checks it before doing anything.
	 */
	public MimeMessage msg = null;
	private Multipart mp = null;
	/**
	 * Ends up holding the subject followed by the result text, and send logs it with each outcome.
	 */
	private String textMessage = ""; 

	private ArrayList<String> fileAttachments = new ArrayList<>();
	
	/**
	 * Collects the mail session's debug output so send can write it to the log afterwards.
	 */
	ByteArrayOutputStream debugOutputStream = null;
	private PrintStream debugPrintStream = null;

	public OsdcMailer(String from, String to, String host, String port, String user, String userPassword, boolean ssl,
			boolean startTls, Logger log, int formatterExitCode, String inputFile, String outputFile) {
		this.log = log;
		this.user = user;
		this.userPassword = userPassword;

		debugOutputStream = new ByteArrayOutputStream();
		debugPrintStream = new PrintStream(debugOutputStream);

		// JVM system properties act as defaults, so mail settings given there apply unless a key
		// is set below.
		Properties props = new Properties(System.getProperties());
		if (host != null && !host.isEmpty())
			props.put("mail.smtp.host", host);
		else
			props.put("mail.smtp.host", "localhost");

		if (port != null && !port.isEmpty())
			props.put("mail.smtp.port", port);

		// Get a Session object
		if (userPassword != null && !userPassword.isEmpty())
			props.put("mail.smtp.auth", "true");
		if (startTls)
			props.put("mail.smtp.starttls.enable", "true");
		if (ssl)
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

		Session session = Session.getInstance(props, null);
		session.setDebugOut(debugPrintStream);

		try {
			// construct the message
			msg = new MimeMessage(session);

			mp = new MimeMultipart();

			// The sender is the explicit from address, then the user name, and otherwise the
			// session's default address.
			if (from != null && !from.isEmpty())
				msg.setFrom(from);
			else if (user != null && !user.isEmpty())
				msg.setFrom(user);
			else
				msg.setFrom();

			// The string form of setRecipients parses a comma-separated address list.
			msg.setRecipients(Message.RecipientType.TO, to);
			Date date = new Date();
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd--HH:mm:ss").format(date);
			// The subject is this prefix plus a timestamp; the body text is appended to it after
			// setSubject.
			textMessage = "Folder Monitor Results: " + timeStamp;

			msg.setSubject(textMessage);
			msg.setSentDate(date);

			MimeBodyPart mbp = new MimeBodyPart();
			// Any nonzero exit code counts as failure, and the failure text leaves out the output
			// file.
			if (formatterExitCode != 0) {
				textMessage += "\n\nFailed to convert your document.\n\ninput file: " + inputFile + "\n";
			} else {
				textMessage += "\n\nDocument conversion succeeded.\n\ninput file: " 
					+ inputFile + "\noutput file: " + outputFile + "\n";	
			}
			mbp.setText(textMessage);
			mp.addBodyPart(mbp);

		} catch (MessagingException ex) {
			log.warn("setting up email failed, exception: " + ex);
			msg = null;
		}
	}

	/**
	 * Attach the added files to the current message and send it
	 */
	public void send() {

		if (msg == null) {
			log.error("message object isn't available");
			return;
		}

		// Files are attached only at send time; a file that fails to attach is logged and skipped,
		// and the email is still sent.
		for (String f : fileAttachments) {
			MimeBodyPart p = new MimeBodyPart();
			try {
				p.attachFile(f);
				mp.addBodyPart(p);
			} catch (IOException ex) {
				log.error("couldn't attach file to email: " + f);
			} catch (MessagingException ex) {
				log.error("couldn't attach file to email: " + f);
			}
		}
		try {
			msg.setContent(mp);
			// Credentials are passed only when both user and password are non-empty.
			if (this.user != null && !this.user.isEmpty() && this.userPassword != null && !this.userPassword.isEmpty())
				Transport.send(msg, this.user, this.userPassword);
			else
				Transport.send(msg);
			log.info("email sent: " + textMessage);
		} catch (SendFailedException ex) {
			log.warn("failed to send email: " + textMessage + " - " + ex);
		} catch (MessagingException ex) {
			log.warn("sending email failed, exception: " + textMessage + " - " + ex);
		} finally {
			// Runs in finally so debug output is logged whether sending succeeded or failed.
			String debugString = debugOutputStream.toString();
			if (debugString != null && !debugString.isEmpty()) {
				log.debug("mail debug: " + debugString);
				log.debug("end mail debug");
			}
		}
	}

	public void addFileAttachment(String fileName) {
		fileAttachments.add(fileName);
	}

}

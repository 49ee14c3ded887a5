/*
 * Starts an in-process POP3 server on a free loopback port, fills one mailbox with three multipart
 * mails and runs the reader against it through its setters. Every attachment the listener receives
 * is collected as one line of sender, file name and content. The expected list and the mails still
 * on the server together check ordering, subject filtering, decoding of the file name and deletion
 * after reading. A second read with a changed password then checks that a failed login leaves the
 * mailbox as it was.
 */
package com.obnodor.apps.server.object.dex.read;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Tests taking in e-mail attachments: {@link MailReader} reads a POP3 inbox of a GreenMail server on a
 * loopback port and hands the attachments of the mails whose subject matches to its
 * {@link com.obnodor.apps.server.object.dex.read.event.MailListener}.
 */
public class MailReaderTest
{
	/**
	 * Two invoices and a newsletter lie in the inbox; the invoices' attachments arrive oldest first,
	 * the encoded name decoded, the invoices are deleted and the newsletter stays. A wrong password
	 * ends in the authentication error.
	 * 
	 * @throws Throwable if reading fails
	 */
	@Test
	public void testReadAttachments() throws Throwable
	{
		// Port 0 with dynamicPort lets the server pick a free port, so the reader's port is read
		// back from the running POP3 server instead of being fixed.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort());
		greenMail.start();
		
		try
		{
			GreenMailUser user = greenMail.setUser("anna@example.org", "anna", "secret");
			
			// delivered newest first, so only sorting by sent date gives the oldest first
			user.deliver(createMail("Invoice 2", 2000, MimeUtility.encodeText("Rechnung März.pdf", "UTF-8", "B"), "second"));
			// Sent dates of 1000, 2000 and 3000 ms give a strict order; the newsletter is the
			// newest mail but must be skipped by the subject filter.
			user.deliver(createMail("Newsletter", 3000, "news.pdf", "news"));
			user.deliver(createMail("Invoice 1", 1000, "invoice1.pdf", "first"));
			
			MailReader reader = new MailReader();
			reader.setServer("127.0.0.1");
			reader.setPort(greenMail.getPop3().getPort());
			reader.setUsername("anna");
			reader.setPassword("secret");
			// Both invoice subjects contain this text and the newsletter's does not, so exactly
			// two mails are expected to pass.
			reader.setSubjectFilter("Invoice");
			
			List<String> received = new ArrayList<String>();
			
			reader.eventAttachment().addListener((pFrom, pFileName, pInput) ->
			{
				try
				{
					// Reads the whole attachment inside the callback and joins sender, name and
					// content into one string, so a single list comparison checks order and all
					// three values at once.
					received.add(pFrom + " " + pFileName + " " + new String(pInput.readAllBytes(), StandardCharsets.UTF_8));
				}
				catch (IOException ioe)
				{
					throw new RuntimeException(ioe);
				}
			});
			
			reader.readMessages();
			
			assertEquals(List.of("bob@example.org invoice1.pdf first", "bob@example.org Rechnung März.pdf second"), received);
			
			// Only the newsletter is left, which shows that the matching mails were deleted and
			// the others kept.
			MimeMessage[] kept = greenMail.getReceivedMessages();
			assertEquals(1, kept.length);
			assertEquals("Newsletter", kept[0].getSubject());
			
			reader.setPassword("wrong");
			// The same reader is reused with only the password changed; the count of 1 afterwards
			// shows the failed login removed nothing.
			assertThrows(AuthenticationFailedException.class, () -> reader.readMessages());
			assertEquals(1, greenMail.getReceivedMessages().length);
		}
		finally
		{
			// Stopping in finally frees the port and the server threads even when an assertion
			// fails.
			greenMail.stop();
		}
	}
	
	/**
	 * Creates a mail from bob with a text body and one attachment.
	 * 
	 * @param pSubject the subject
	 * @param pSentMillis the sent date in milliseconds
	 * @param pFileName the attachment's file name as it stands in the header
	 * @param pContent the attachment's content
	 * @return the mail
	 * @throws Exception if creating fails
	 */
	private static MimeMessage createMail(String pSubject, long pSentMillis, String pFileName, String pContent) throws Exception
	{
		// A null session is enough because the message is only built and handed to the server's
		// user for delivery, never sent.
		MimeMessage message = new MimeMessage((Session)null);
		message.setFrom(new InternetAddress("bob@example.org"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("anna@example.org"));
		message.setSubject(pSubject);
		message.setSentDate(new Date(pSentMillis));
		
		MimeBodyPart body = new MimeBodyPart();
		body.setText("see attachment");
		
		MimeBodyPart attachment = new MimeBodyPart();
		// With octet-stream the content stays raw bytes, so the listener gets exactly the UTF-8
		// bytes of pContent.
		attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(pContent.getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
		attachment.setFileName(pFileName);
		
		MimeMultipart multipart = new MimeMultipart(body, attachment);
		message.setContent(multipart);
		// saveChanges writes the MIME headers, such as the multipart content type, before the
		// message is delivered.
		message.saveChanges();
		
		return message;
	}
}

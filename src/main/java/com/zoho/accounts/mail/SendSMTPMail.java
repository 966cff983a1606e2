/*
 * Builds a MIME message from a SendMail's MailContent and delivers it with JavaMail's Transport,
 * using SMTP settings that are built once and cached in static fields. reInitSMTPProperties
 * assembles the host, port, sender, local host name, and optional STARTTLS, SSL and authentication
 * settings. send builds them on first use, then nests an alternative text/HTML part inside a
 * related multipart, followed by inline images and attachments.
 */
package com.zoho.accounts.mail;

import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.internal.util.Util;
import com.zoho.resource.CodecUtil;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;

public class SendSMTPMail
{
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SendSMTPMail.class.getName());
	
	/**
	 * Assigned only at the end of reInitSMTPProperties, after every property has been put. It is
	 * shared by all sends.
	 */
	private static Properties smtpProps = null;
	
	/**
	 * Null until a reinit runs with smtp.auth.enable true. A later reinit overwrites it only in
	 * that same case.
	 */
	private static Authenticator authenticator = null;

	/**
	 * Repeats send's unlocked null check under the class lock, so when two first callers race,
	 * only the first one builds the properties.
	 */
	private static synchronized void initSMTPProperties()
	{
		if(smtpProps == null)
		{
			reInitSMTPProperties();
		}
	}
	
	public static synchronized void reInitSMTPProperties()
	{
		Properties props = new Properties();
		
		String hostConfigName = AccountsConfiguration.MAIL_SMTP_HOST.getConfigName();
		
		// A valid JVM system property under the host key takes precedence over the configured host
		// value.
		props.put(hostConfigName, (Util.isValid(System.getProperty(hostConfigName)) ? System.getProperty(hostConfigName) : AccountsConfiguration.MAIL_SMTP_HOST.getValue())) ;
		
		props.put(AccountsConfiguration.MAIL_SMTP_PORT.getConfigName(), AccountsConfiguration.MAIL_SMTP_PORT.getValue());
		
		props.put(AccountsConfiguration.MAIL_SMTP_FROM.getConfigName(), MailUtil.getSender());
		
		props.put("mail.smtp.localhost", Util.getIpAddress());
		
		// Lets JavaMail parse address headers leniently instead of enforcing strict RFC 822
		// syntax.
		props.put("mail.mime.address.strict", false);

		if(AccountsConfiguration.MAIL_SMTP_STARTTLS_ENABLE.getValue().equals("true"))
		{
			props.put("mail.smtp.starttls.enable", "true");
		}
		
		// Implicit SSL, limited to TLSv1.2, is read from its own flag (default false) and can be
		// enabled together with STARTTLS.
		if((AccountsConfiguration.getConfiguration("mail.smtp.startssl.enable", "false")).equals("true"))
		{
			props.put("mail.smtp.ssl.protocols","TLSv1.2");
			
			props.put("mail.smtp.ssl.enable", true);
		}

		if("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("smtp.auth.enable", "false")))
		{
			props.put("mail.smtp.auth", "true");

			// Credentials are read on each authentication request, not at init. Valid
			// smtp.username and smtp.password system properties therefore override the
			// configuration without a reinit.
			Authenticator auth = new Authenticator() {
				
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					String authUName = Util.isValid(System.getProperty("smtp.username")) ? System.getProperty("smtp.username") :  AccountsConfiguration.getConfiguration("smtp.username",""), 
						   authPassoword = Util.isValid(System.getProperty("smtp.password")) ? System.getProperty("smtp.password") :  AccountsConfiguration.getConfiguration("smtp.password","");

					return new PasswordAuthentication(authUName, authPassoword);
				}
			};
			authenticator = auth;
		}
		smtpProps = props;
	}
	
	/**
	 * All failures are logged and thrown on as an IllegalStateException, so MailQueue sees them
	 * and retries mails sent through here.
	 */
	public static void send(SendMail sendMail)
	{	
		MailContent mailContent=sendMail.getMailContent();

	    // A null content returns without logging or throwing.
	    if(mailContent==null)
	    {
	         return;
	    }    
	
		try
		{
			if(smtpProps == null )
			{
				initSMTPProperties();
			}
			
			// A new Session is created on every call, from the cached properties and an
			// authenticator that may be null.
			Session session = Session.getInstance(smtpProps, authenticator);

			MimeMessage message = new MimeMessage(session);
			
			message.setFrom(mailContent.getFromAsInetAddress());
			
			// The Sender header is set only when MailUtil.getSender is non-null. A parse failure
			// is logged and the mail still goes out with only From.
			String sender = MailUtil.getSender();
			
			if(sender != null)
			{
				try
				{
					message.setSender(MailUtil.getInternetAddress(sender));
				}
				catch (Exception e) 
				{
					LOGGER.log(Level.WARNING, "Exception while parsing sender ", e);
				}
			}
			
			// Reply-To falls back to the From address when no valid reply-to exists. Any failure
			// in this block is only logged, and sending continues without an explicit Reply-To.
			try
			{
				String replyTo = mailContent.getReplyTo();
				
				if(Util.isValid(replyTo))
				{
					message.setReplyTo(mailContent.getReplyToAsInetAddress());
				}
				else 
				{
				    InternetAddress[] reply = new InternetAddress[1];
				    
					reply[0] = mailContent.getFromAsInetAddress();
					
					message.setReplyTo(reply);
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.WARNING, "Exception while parsing reply to ", e);
			}
			
			message.setRecipients(Message.RecipientType.TO, mailContent.getToAsInetAddress());
			
			String encoding = mailContent.getEncoding();
			
			String subject = mailContent.getSubject();
			
			message.setSubject(subject, encoding);
			
			message.setSentDate(new Date());
			
			message.setHeader("Content-Type", "text/html; charset=\""+encoding+"\"");
			
			// The plain part, when present, is added before HTML. Under RFC 2046, clients prefer
			// the last alternative they can render, so HTML wins where supported.
			MimeMultipart htmlAndPlainTextMimeMultiPart = new MimeMultipart("alternative");
			
			MimeBodyPart htmlAndPlainTextBodyPart = new MimeBodyPart();
			
			String plainText = mailContent.getTextBody();
			
			if(plainText != null)
			{
				MimeBodyPart plainMime = new MimeBodyPart();
				
				plainMime.setContent(plainText, "text/plain; charset="+encoding);
				
				htmlAndPlainTextMimeMultiPart.addBodyPart(plainMime);
			}
			
			String templateHtml = mailContent.getHtmlBody();
			
			// Added whether or not the plain part exists, always as the last alternative.
			MimeBodyPart htmlMimeBodyPart = new MimeBodyPart();
			
			htmlMimeBodyPart.setContent(templateHtml, "text/html; charset="+encoding);
			
			htmlAndPlainTextMimeMultiPart.addBodyPart(htmlMimeBodyPart);	
			
			htmlAndPlainTextBodyPart.setContent(htmlAndPlainTextMimeMultiPart);
			
			// The related root holds the alternative body first, then images and attachments as
			// sibling parts.
			MimeMultipart rootContentPart = new MimeMultipart("related");
			
			rootContentPart.addBodyPart(htmlAndPlainTextBodyPart);
			
			JSONArray images = mailContent.getInlineImages();
            if(images != null && images.length() > 0)
            {
            	for(int i = 0; i < images.length(); i++)
				{
					// The cast holds because setInlineImages only ever puts InlineImage objects
					// into the array.
					InlineImage img = (InlineImage) images.get(i);
					
					// The stored base64 string is decoded to raw bytes. The content ID set below
					// is what the HTML refers to through cid: URLs.
					byte[] content = CodecUtil.BASE64_DECODE(img.getContent());
					
					MimeBodyPart bodyPart = new MimeBodyPart();
                    
					ByteArrayDataSource ds = new ByteArrayDataSource(content, img.getContentType());
					
					bodyPart.setDataHandler(new DataHandler(ds));
					
					bodyPart.setContentID(img.getContentID());
					
					bodyPart.setFileName(img.getFileName());
					
					bodyPart.setDisposition("inline");
                    
					rootContentPart.addBodyPart(bodyPart);
                }	
            }
            
			JSONArray attachments = mailContent.getAttachments();
			
			if(attachments != null && attachments.length() > 0)
			{
			    for(int i = 0; i < attachments.length(); i++)
			    {
			    	Attachment attachment = (Attachment) attachments.get(i);
			    	
			    	MimeBodyPart bodyPart = new MimeBodyPart();
			    	
			    	// ByteArrayDataSource reads the whole stream into memory. getFileStream
			    	// returns null when fetching was not enabled or failed.
			    	ByteArrayDataSource ds = new ByteArrayDataSource(attachment.getFileStream(), attachment.getFileType());
			    	
			    	bodyPart.setDataHandler(new DataHandler(ds));
			    	
			    	bodyPart.setFileName(attachment.getFileName());
			    	
			    	bodyPart.setDisposition("attachment");
			    	
			    	rootContentPart.addBodyPart(bodyPart);
				}
			}				
			message.setContent(rootContentPart);
    
			if(message != null)
			{
				Transport.send(message);
				
				LOGGER.log(Level.SEVERE, "SMTP mail sent successfully from IAM");
			}
		}
		catch (Exception e) 
		{
			// Reached by failures outside the inner sender and reply-to blocks, such as an
			// unparsable From or To, MIME building errors or Transport.send errors.
			LOGGER.log(Level.SEVERE, "Exception occured while sending  the SMTP mail", e);
			throw new IllegalStateException("SMTP mail not sent", e);
		}
	}
}

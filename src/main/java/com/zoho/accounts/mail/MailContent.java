/*
 * Holds the addresses, subject, bodies, charset, inline images and attachments of one mail, and
 * turns address strings into InternetAddress arrays for sending. From, to, subject, both bodies,
 * reply-to and encoding come through the constructor. Cc, bcc, images and attachments are set
 * afterwards. Images and attachments are appended one at a time into JSONArrays that are created
 * on first use. SendSMTPMail reads these getters to build the MIME message.
 */
package com.zoho.accounts.mail;

import com.adventnet.iam.IAMUtil;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.json.JSONArray;

public class MailContent
{
	private String bounceAddress = null;
	
	private String from = null;
	
	private String replyTo = null;

	private String to = null;
	
	private String cc = null;
	
	private String bcc = null;

	private String subject = null;

	private String htmlBody = null;

	private String textBody = null;

	private String encoding = null;
	
	private JSONArray inlineImages ;
	
	private JSONArray attachments = null;

	public MailContent(String from, String to, String subject, String htmlbody, String textBody, String replyTo, String encoding) {
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.htmlBody = htmlbody;
		this.textBody = textBody;
		this.replyTo = replyTo;
		this.encoding = encoding;
	}

	public String getBounceAddress() {
		return bounceAddress != null ? bounceAddress : null;
	}

	/**
	 * Returns an empty string rather than null when unset, as getReplyTo does, unlike most getters
	 * here.
	 */
	public String getFrom() 
	{
		return from != null ? from : "";
	}
	
	public InternetAddress getFromAsInetAddress() throws AddressException 
	{	
		return  MailUtil.getInternetAddress(from);
	}
	
	public InternetAddress[] getReplyToAsInetAddress() throws AddressException 
	{
	    if(IAMUtil.isValid(this.replyTo))
	    {
	        return InternetAddress.parseHeader(replyTo, false);
	    }
		return null;
	}

	public String getReplyTo() {
		return replyTo != null ? replyTo : "";
	}

	public String getToAddress() {
		return to != null ? to : null;
	}
	
	/**
	 * Unlike cc, bcc and reply-to, there is no validity check before parsing. The result becomes
	 * the TO recipients in SendSMTPMail.
	 */
	public InternetAddress[] getToAsInetAddress() throws AddressException 
	{
		return InternetAddress.parseHeader(to, false);
	}
	
	public void setCCAddress(String cc) {
		this.cc = cc;
	}
	
	public String getCCAddress() {
		return cc != null ? cc : null;
	}
	
	public InternetAddress[] getCCAsInetAddress() throws AddressException 
	{
	    if(IAMUtil.isValid(this.cc))
	    {
	        return InternetAddress.parseHeader(cc, false);
	    }
		return null;
	}
				
	public void setBCCAddress(String bcc) {
		this.bcc = bcc;
	}
	
	public String getBCCAddress() {
		return bcc != null ? bcc : null;
	}
	
	public InternetAddress[] getBCCAsInetAddress() throws AddressException 
	{
        if(IAMUtil.isValid(this.bcc))
        {
            return InternetAddress.parseHeader(bcc, false);
        }
        return null;
	}
	
	public String getSubject() {
		return subject != null ? subject : null;
	}

	public String getHtmlBody() {
		return htmlBody != null ? htmlBody : null;
	}

	public String getTextBody() {
		return textBody != null ? textBody : null;
	}
	
	public void setEncoding(String encode) {
		encoding=encode;
	}
	
	public String getEncoding() {
		return encoding != null ? encoding : null;
	}

	/**
	 * Appends rather than replaces: each call adds one more image. getInlineImages stays null
	 * until the first call.
	 */
	public void setInlineImages(InlineImage inlineImage) {
		if(inlineImages == null)
		{
			inlineImages = new JSONArray();
		}
		inlineImages.put(inlineImage);
	}

	public JSONArray getInlineImages() {
		return inlineImages != null ? inlineImages : null;
	}

	/**
	 * Appends like setInlineImages. SendSMTPMail casts each element back to Attachment.
	 */
	public void setAttachments(Attachment attachment) {
		if(attachments == null)
		{
			attachments = new JSONArray();
		}
		attachments.put(attachment);
	}

	public JSONArray getAttachments() {
		return attachments;
	}
}

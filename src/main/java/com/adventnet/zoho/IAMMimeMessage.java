/*
 * Extends a MIME message so that, whenever its headers are updated, it gets a fresh random
 * Message-ID ending in a settable domain.
 */
package com.adventnet.zoho;

import java.io.InputStream;
import java.security.SecureRandom;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class IAMMimeMessage extends MimeMessage {
	private String domain = "@mailhost.example";

  	public IAMMimeMessage(Session session) {
        	super(session);
  	}

  	public IAMMimeMessage(Session session, InputStream is)
            	throws Exception {
        	super(session, is);
  	}

  	/**
   * Set the domain part appended to the generated Message-ID
   *
   * @param domain
   */
  	public void setDomain(String domain) {
    		this.domain = domain;
  	}

	public String getDomain(String domain) {
                return this.domain;
        }

  	@Override
  	protected void updateHeaders() throws MessagingException {
      		super.updateHeaders();
      		// Runs after the superclass header update, so this Message-ID replaces the one
      		// JavaMail would set.
      		setHeader("Message-ID", generateUniqueMailId(domain));
  	}

  	public static String generateUniqueMailId(String domain) {
      		String hex = Long.toHexString(System.currentTimeMillis());
      		SecureRandom random = new SecureRandom();
      		long randomOne = random.nextLong();
      		long randomTwo = random.nextLong();
      		return "<" + hex + "." + randomOne + "." + randomTwo + domain + ">";
  	}
}

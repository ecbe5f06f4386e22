/*
 * Builds and sends one email through JavaMail from fields that start as null and are filled by the
 * setters. sendMail merges the optional note text into the content, fills the headers and picks a
 * plain-text or HTML body, then sends it.
 */
package com.jallavan.gemini;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

public class MailSender {

	private String to;
	private String from;
	private String host;
	private String msgText;
	private String cc;
	private String bcc;
	private String subject;
	
	public void setTo(String pTo) {
		this.to = pTo;
	}
	
	public void setFrom(String pFrom) {
		this.from = pFrom;
	}
	
	public void setHost(String pHost) {
		this.host = pHost;
	}
	
	public void setMsgText(String pMsgText) {
		this.msgText = pMsgText;
	}
	
	public void setCC(String pCC) {
		this.cc = pCC;
	}
	
	public void setBCC(String pBCC) {
		this.bcc = pBCC;
	}
	
	public void setSubject(String pSubject) {
		this.subject = pSubject;
	}
	
	public void sendMail(String content, boolean text) throws MessagingException {
		
		// Content that is null or shorter than 20 characters is rejected before any message is
		// built; for example, a 19-character string throws.
		if ((content == null) || (content.length() < 20)) {
			throw new MessagingException();
		}
		
		String finalContent;
		// Plain-text mail gets the note prefixed, while HTML mail gets it substituted at the
		// <!--NOTE--> marker through AddressUtils.replace.
		if ((text) && (msgText != null) && (msgText.length() > 0)) {
			finalContent = new StringBuffer().append(msgText).append(content).toString();
		} else if ((msgText != null) && (msgText.length() > 0)) {
			finalContent = AddressUtils.replace(content, "<!--NOTE-->", msgText);
		} else {
			finalContent = content;
		}
		
		// Writes into the JVM-wide system properties, so a host set here stays in them for any
		// later code that reads them.
		Properties props = System.getProperties( );
		if (host != null) {
			props.put( "mail.smtp.host", host );
		}
		Session session = Session.getDefaultInstance( props, null );
		MimeMessage msg = new MimeMessage( session );
		if (from != null) {
			msg.setFrom( new InternetAddress(from));
		} else {
			msg.setFrom();
		}
		// The to string may list several comma-separated addresses, and it is parsed in non-strict
		// mode.
		msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse(to, false) );
		if ((cc != null) && (!cc.equals(""))) {
			msg.setRecipients( Message.RecipientType.CC, InternetAddress.parse(cc, false) );
		}
		if ((bcc != null) && (!bcc.equals(""))) {
			msg.setRecipients( Message.RecipientType.BCC, InternetAddress.parse(bcc, false) );
		}
		if ((subject != null) && (!subject.equals(""))) {
			msg.setSubject( subject );
		}
		if ((finalContent != null) && (text)) {
			msg.setText( finalContent );
		} else if (finalContent != null) {
			try {
				// Non-text bodies are sent as text/html, and an IOException is rethrown as
				// MessagingException so callers handle one exception type.
				msg.setDataHandler( new DataHandler( new ByteArrayDataSource(finalContent, "text/html") ) );
			} catch (IOException ioe) {
				throw new MessagingException(ioe.getMessage(), ioe);
			}
		}
		msg.setSentDate( new Date( ) );
		Transport.send( msg );
	}

	private final void initFields() {
		this.to = null;
		this.from = null;
		this.host = null;
		this.msgText = null;
		this.cc = null;
		this.bcc = null;
		this.subject = null;
	}
	
	public MailSender() {
		initFields();
	}

}

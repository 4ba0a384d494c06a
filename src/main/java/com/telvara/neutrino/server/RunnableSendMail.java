/*
 * Sends one plain-text mail message when run, usually on its own thread, and acts as its own
 * JavaMail authenticator. run takes the mail properties from PostalService and creates a session
 * with this object as authenticator. The authenticator supplies the user name and password from
 * the "mail" section of Configuration. Any failure, including a send error, is printed and
 * swallowed, so the caller gets no signal that delivery failed.
 */
package com.telvara.neutrino.server;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class RunnableSendMail extends Authenticator implements Runnable
{
	public RunnableSendMail(InternetAddress inFrom, InternetAddress inTo, String inSubject, String inBody)
	{
		fromAddress = inFrom;
		toAddress = inTo;
		subject = inSubject;
		body = inBody;
	}
	
	/**
	 * JavaMail calls this back only when the session needs credentials; the values are read from
	 * Configuration on each call.
	 */
	public PasswordAuthentication getPasswordAuthentication()
	{ 
		Configuration config = Configuration.getInstance();    
		String userName = config.get("mail", "mail.smtp.username");
		String password = config.get("mail","mail.smtp.password");
		System.err.println("smtp user name is " + userName);
		return new PasswordAuthentication(userName, password);			
	}
	
	public void run()
	{
		Properties config = PostalService.getInstance().getConfig();
		javax.mail.Session session = javax.mail.Session.getDefaultInstance(config, this);
		
		System.err.println("sending from " + fromAddress + " to " + toAddress);

		try
		{
			Message message = new MimeMessage(session);
			message.setFrom(fromAddress);
			message.addRecipient(Message.RecipientType.TO, toAddress);
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
		}
		catch (Throwable inThrowable)
		{
			System.err.println(inThrowable);
		}
	}

	private InternetAddress fromAddress = null;
	private InternetAddress toAddress = null;
	private String body = null;
	private String subject = null;
}

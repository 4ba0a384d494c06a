/*
 * Tests that creating a user sends a confirmation mail whose link confirms the account. The SMTP
 * server runs in a child JVM started from main, and the two sides talk over the child's output: it
 * prints started once it listens, then one line per mail received, then end. The test points the
 * mail domain at that port with confirmations on, and sets sendconfirmation back to N in finally.
 */
package com.telvara.neutrino.server;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

public class MailTest
{
	/**
	 * Runs GreenMail's SMTP server on the port given, in a JVM of its own (in this one it would ask
	 * for javax.mail's default session, which RunnableSendMail holds), and prints each mail that
	 * arrives within 30 s as a line "recipients body", then "end".
	 */
	public static void main(String[] inArguments) throws Exception
	{
		// Listens only on the loopback address, on the port the test chose.
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(inArguments[0]), "127.0.0.1", "smtp"));
		smtp.start();
		System.out.println("started");
		// Waits up to 30 s for one mail; the lines below print whatever arrived, possibly nothing.
		smtp.waitForIncomingEmail(30000, 1);
		for (MimeMessage mail : smtp.getReceivedMessages())
		{
			System.out.println(GreenMailUtil.getAddressList(mail.getAllRecipients()) + " " + GreenMailUtil.getBody(mail).trim());
		}
		System.out.println("end");
		smtp.stop();
	}

	@Test
	public void createSendsAConfirmationMailWhoseLinkConfirms() throws Exception
	{
		int port = TestServer.freePort();
		// Starts the same Java with the same class path. Redirecting stderr into stdout leaves one
		// stream to read.
		Process smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			MailTest.class.getName(), Integer.toString(port)).redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(smtp.getInputStream()));
		TestServer client = new TestServer();
		try
		{
			// Blocks until the child prints started, so the mail cannot be sent before SMTP is
			// listening.
			for (String line = output.readLine(); !line.equals("started"); line = output.readLine());
			client.get("/config/set?config.domain=mail&mail.sendconfirmation=Y&mail.smtp.host=127.0.0.1&mail.smtp.port=" + port);
			Map<String, Object> created = data(client.post("/users/create", "login", "meg", "password", "pw", "email", "meg@example.com"));

			List<String> mails = new ArrayList<String>();
			// Collects every mail line the child printed up to end, which comes after one mail or
			// after the 30 s wait.
			for (String line = output.readLine(); !line.equals("end"); line = output.readLine())
			{
				mails.add(line);
			}
			assertEquals(1, mails.size());
			assertTrue(mails.get(0).startsWith("meg <meg@example.com> "), mails.get(0));
			// The token in the mailed link must equal the confirmation_token that create answered.
			Matcher link = Pattern.compile("http://\\S+/users/confirm\\?token=(\\w+)").matcher(mails.get(0));
			assertTrue(link.find());
			assertEquals(created.get("confirmation_token"), link.group(1));

			// Following the link confirms the account, after which logging in as meg succeeds.
			client.send(HttpRequest.newBuilder(URI.create(link.group())));
			assertEquals("meg", data(client.post("/users/login", "login", "meg", "password", "pw")).get("login"));
		}
		finally
		{
			client.get("/config/set?config.domain=mail&mail.sendconfirmation=N");
			smtp.destroy();
		}
	}
}

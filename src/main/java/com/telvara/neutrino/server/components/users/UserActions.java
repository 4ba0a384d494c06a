/*
 * Handles user accounts: sign-up with a hashed password and random confirmation token,
 * confirmation by that token, login, logout, reading the current session user and editing that
 * user. Every method reads request parameters, the HTTP session and the database connection from
 * the one controller it was built with. Each method returns its user record, or null from logout.
 * Login stores a Session record keyed by the HTTP session id and copies that id into the returned
 * user as session_token, and logout deletes it. Login rejects a user whose confirmed field is not
 * Y, which only confirm sets here.
 */
package com.telvara.neutrino.server.components.users;

import com.telvara.neutrino.server.Configuration;
import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.NeutrinoHttpSession;
import com.telvara.neutrino.server.NeutrinoUtilities;
import com.telvara.neutrino.server.PostalService;
import com.telvara.neutrino.server.Session;
import com.telvara.neutrino.server.XNeutrinoServer;
import com.telvara.neutrino.server.XNeutrinoServerNoSession;

import java.security.SecureRandom;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpSession;

public class UserActions
{
	public UserActions(NeutrinoControllerPremium inController)
	{
		controller = inController;
	}

	//
	// Confirm a user. The confirmation token is required.
	//
	public User confirm() throws Exception
	{
		System.err.println("UserActions.confirm()");
		String token = controller.getParameters().get("token");
		if((token == null) || (token.length() == 0)) throw new XNeutrinoServer("missingParameter", "token");
		User user = User.getByConfirmationToken(controller.getConnection(), token, controller);
		if(user == null) throw new XNeutrinoServer("userNotFound", token);
		// Clearing the token means the same link's token no longer matches this user's record.
		user.put("confirmed", "Y");
		user.put("confirmation_token", "");
		user.update(controller.getConnection());
		return user;
	}

	//
	// Create a new user. The login, password, and email fields are required. 
	//
	public User create() throws Exception
	{
		System.err.println("UserActions.create()");
		String login = controller.getParameters().get("login");
		if((login == null) || (login.length() == 0)) throw new XNeutrinoServer("missingField", "login");
		String password = controller.getParameters().get("password");
		if((password == null) || (password.length() == 0)) throw new XNeutrinoServer("missingField", "password");
		// Only the hex digest of the password is stored; update digests a new password the same
		// way.
		password = NeutrinoUtilities.hexDigest(password);
		String email = controller.getParameters().get("email");
		if((email == null) || (email.length() == 0)) throw new XNeutrinoServer("missingField", "email");
		User user = (User)controller.createRecord("user");
		user.put("login", login);
		user.put("password", password);
		user.put("email", email);
		user.put("create_timestamp", System.currentTimeMillis());
		// The token is a digest of a random long and becomes the query value of the emailed
		// confirmation link.
		String token = NeutrinoUtilities.hexDigest(Long.toString(new SecureRandom().nextLong()));
		user.put("confirmation_token", token);
		user.insert(controller.getConnection());
		// The mail goes out after the insert, so if sending throws, the user row already exists.
		sendConfirmationEmail(user);
		return(user);
	}

	//
	// Get information about a user.
	//
	public User get() throws Exception
	{
		System.err.println("UserActions.get()");
		Integer id = controller.validateIntegerParameter("id");
		return(User.getByID(controller.getConnection(), id.intValue(), controller));
	}

	//
	// Login to the system.
	//
	public User login() throws Exception
	{
		System.err.println("UserActions.login()");
		String login = controller.getParameters().get("login");
		if((login == null) || (login.length() == 0)) throw new XNeutrinoServer("missingField", "login");
		String password = controller.getParameters().get("password");
		if((password == null) || (password.length() == 0)) throw new XNeutrinoServer("missingField", "password");
		User user = User.getByLoginAndPassword(controller.getConnection(), login, password, controller);
		if(user == null) throw new XNeutrinoServer("userNotFound", login);
		String confirmed = (String)user.get("confirmed");
		// Login accepts an account only after confirm has set this field to Y.
		if(!confirmed.equalsIgnoreCase("Y")) throw new XNeutrinoServer("userNotConfirmed", login);
		HttpSession session = controller.getSession(false);
		// The stored record for the old session id is removed before any new one is written.
		if(session != null) Session.deleteByToken(controller.getConnection(), session.getId());
		// The old session is swapped for a new one only when a request is available; otherwise the
		// existing session is reused.
		if((session != null) && (controller.getRequest() != null))
		{
			// a login always gets a new session, never the one it came with
			session.invalidate();
			session = new NeutrinoHttpSession(controller.getRequest().getSession(true));
		}
		// With no session at all, one is created so the user id can be attached.
		if(session == null) session = controller.getSession(true);
		session.setAttribute("user_id", user.get("id"));
		session.setAttribute("admin", user.isAdmin());
		Session sessionRecord = new Session();
		sessionRecord.put("user_id", user.get("id"));
		sessionRecord.put("token", session.getId());
		// The record links the session id to the user, and logout later finds it by that id.
		sessionRecord.insert(controller.getConnection());
		user.put("session_token", sessionRecord.get("token"));
		return(user);
	}

	//
	// Logout the current user. There must be a session user for a user to be
	// logged out.
	//
	public Object logout() throws Exception
	{
		System.err.println("UserActions.logout()");
		User user = controller.getSessionUser();
		if(user == null) throw new XNeutrinoServerNoSession();
		HttpSession session = controller.getSession(false);
		// Without an HTTP session there is no id to match, so records are removed by user id
		// instead.
		if(session == null)
		{
			Session.deleteByUserID(controller.getConnection(), user.getID());
		}
		else
		{
			Session.deleteByToken(controller.getConnection(), session.getId());
			session.invalidate();
		}
		return(null);
	}

	//
	// Get the current user along with the current session token.
	//
	public User session() throws Exception
	{
		User user = controller.getSessionUser();
		// This reports the same session id that login stored as the Session record's token.
		user.put("session_token", controller.getSession(false).getId());
		return(user);
	}

	//
	// Update information about the current user.
	//
	public User update() throws Exception
	{
		System.err.println("UserActions.update()");
		// Each field changes only when its parameter is non-empty: login=bob with no password
		// renames the user and keeps the stored digest.
		User user = controller.getSessionUser();
		String login = controller.getParameters().get("login");
		if((login != null) && (login.length() > 0)) user.put("login", login);
		String password = controller.getParameters().get("password");
		if((password != null) && (password.length() > 0)) user.put("password", NeutrinoUtilities.hexDigest(password));
		String screenName = controller.getParameters().get("screen_name");
		if((screenName != null) && (screenName.length() > 0)) user.put("screen_name", screenName);
		String email = controller.getParameters().get("email");
		if((email != null) && (email.length() > 0)) user.put("email", email);
		user.update(controller.getConnection());
		return(user);
	}

	/**
	 * Builds sender and recipient addresses and mails a link carrying the user's confirmation
	 * token, unless the mail.sendconfirmation setting is off.
	 */
	private void sendConfirmationEmail(User inUser) throws Exception
	{
		Configuration config = Configuration.getInstance();
		if(!config.getBoolean("mail", "mail.sendconfirmation"))
		{
			System.err.println("confirming email addresses is disabled");
			return;
		}
		String from = config.get("mail", "mail.from.address");
		String fromName = config.get("mail", "mail.from.name");
		InternetAddress fromAddress = null;
		// Without a configured sender name the display name falls back to User.
		if(fromName != null)
		{
			fromAddress = new InternetAddress(from, fromName);
		}
		else
		{
			fromAddress = new InternetAddress(from, "User");
		}
		String to = (String)inUser.get("email");
		String toName = (String)inUser.get("screen_name");
		InternetAddress toAddress = null;
		// The recipient's display name is the screen name when set, else the login.
		if((toName != null) && (toName.length() != 0))
		{
			toAddress = new InternetAddress(to, toName);
		}
		else
		{
			toAddress = new InternetAddress(to, (String)inUser.get("login"));
		}
		String subject = config.get("mail", "mail.confirm.subject");
		String body = config.get("mail", "mail.confirm.body");
		// With server S and token T the link is S/users/confirm?token=T, which routes back to
		// confirm.
		String link = controller.getServer() + "/users/confirm?token=" + inUser.get("confirmation_token");
		System.err.println("confirmation link is " + controller.getServer() + "/users/confirm");
		// Every $link; placeholder in the configured body is replaced by the link.
		body = body.replace("$link;", link);

		PostalService.getInstance().send(fromAddress, toAddress, subject, body);
	}

	/**
	 * The owning controller, whose parameters, session and connection all actions use.
	 */
	private NeutrinoControllerPremium controller = null;
}

/*
 * Represents one row of the users table as a Record and also acts as a RecordFactory that builds
 * User objects for the record type "user". Static lookups prepare a statement, bind parameters by
 * position, and hand it with a factory and the type "user" to the Database singleton, closing the
 * statement in a finally block. Results are cast to User, so the factory passed in must produce
 * Users for that type. Instance methods validate a user before insert or update, strip private
 * fields for sharing, and add a readable creation date. getClosestUsers ranks other users by
 * distance in SQL, then adds bearing, distance in feet and an estimated speed to each result.
 */
package com.telvara.neutrino.server.components.users;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.NeutrinoUtilities;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;
import com.telvara.neutrino.server.XNeutrinoServer;
import com.telvara.neutrino.server.components.proximity.LocationUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends Record implements RecordFactory
{
	/**
	 * Removes the row with this id; the statement is closed even if the update throws.
	 */
	public static void deleteByID(Connection inConnection, int inID) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			statement = inConnection.prepareStatement("delete from users where id = ?");
			int count = 1;
			statement.setObject(count++, Integer.valueOf(inID));
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public static User	getByConfirmationToken(Connection inConnection, String inToken, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			statement = inConnection.prepareStatement("select * from users where confirmation_token = ?");
			int count = 1;
			statement.setString(count++, inToken);
			return (User)Database.getInstance().getOne(statement, inRecordFactory, "user");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Matches case-insensitively by lowering both the stored value and the argument, and ignores
	 * the service column.
	 */
	public static User	getByEmail(Connection inConnection, String inEmail, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			statement = inConnection.prepareStatement("select * from users where lower(email) = lower(?)");
			int count = 1;
			statement.setString(count++, inEmail);
			return (User)Database.getInstance().getOne(statement, inRecordFactory, "user");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public static User	getByID(Connection inConnection, int inUserID, RecordFactory inRecordFactory) throws Exception
	{
		return (User)Record.getByID(inConnection, inUserID, inRecordFactory, "user");
	}
	
	/**
	 * Case-insensitive like getByEmail, so "Ann" and "ann" find the same row. Service is not part
	 * of the filter, which is why the validators compare service values themselves.
	 */
	public static User	getByLogin(Connection inConnection, String inLogin, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			statement = inConnection.prepareStatement("select * from users where lower(login) = lower(?)");
			int count = 1;
			statement.setString(count++, inLogin);
			return (User)Database.getInstance().getOne(statement, inRecordFactory, "user");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * The plain password is turned into a hex digest before binding, so the password column is
	 * compared against digests. The "service is null" clause limits this lookup to users without a
	 * service.
	 */
	public static User	getByLoginAndPassword(Connection inConnection, String inLogin, String inPassword, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement	statement = null;
		String hexDigestPassword = NeutrinoUtilities.hexDigest(inPassword);
		try
		{
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("select * from users");
			sqlBuffer.append(" where lower(login) = lower(?)");
			sqlBuffer.append(" and password = ?");
			sqlBuffer.append(" and service is null");
			statement = inConnection.prepareStatement(sqlBuffer.toString());
			int count = 1;
			statement.setString(count++, inLogin);
			statement.setString(count++, hexDigestPassword);
			return (User)Database.getInstance().getOne(statement, inRecordFactory, "user");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Login matches case-insensitively, but service must match exactly.
	 */
	public static User	getByLoginAndService(Connection inConnection, String inLogin, String inService, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			statement = inConnection.prepareStatement("select * from users where lower(login) = lower(?) and service = ?");
			int count = 1;
			statement.setString(count++, inLogin);
			statement.setString(count++, inService);
			return (User)Database.getInstance().getOne(statement, inRecordFactory, "user");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Returns users ordered nearest first from the given point, skipping the excluded id, users
	 * with no latitude and users whose heart_rate is 0. Limit and offset apply after sorting. The
	 * SQL computes the haversine great-circle distance into distance_metres, which is then read
	 * back from each record.
	 */
	public static List<Record> getClosestUsers(Connection inConnection, double inLatitude, double inLongitude, int inExcludeUserID, int inOffset, int inLimit, RecordFactory inUserFactory) throws Exception
	{
		PreparedStatement	statement = null;
		try
		{
			// 6371000 is the radius of the Earth in metres
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select *, ");
			sqlBuilder.append(" 6371000 * 2 * asin (sqrt (power (sin ((? - latitude)");
			sqlBuilder.append(" * pi () / 180 / 2), 2) + cos (? * pi () / 180)");
			sqlBuilder.append(" * cos (latitude * pi () / 180)");
			sqlBuilder.append(" * power (sin ((? - longitude)");
			sqlBuilder.append(" * pi () / 180 / 2), 2) ))");
			sqlBuilder.append(" as distance_metres from users");
			sqlBuilder.append(" where id <> ?");
			sqlBuilder.append(" and latitude is not null");
			sqlBuilder.append(" and heart_rate <> 0");
			sqlBuilder.append(" order by distance_metres asc limit ? offset ?");
			String sql = sqlBuilder.toString();
			System.err.println(sql);
			statement = inConnection.prepareStatement(sql);
			int count = 1;
			// Values are bound in the order their placeholders appear in the SQL text: latitude
			// twice, longitude, excluded id, limit, offset.
			statement.setObject(count++, Double.valueOf(inLatitude));
			statement.setObject(count++, Double.valueOf(inLatitude));
			statement.setObject(count++, Double.valueOf(inLongitude));
			statement.setObject(count++, Integer.valueOf(inExcludeUserID));
			statement.setObject(count++, Integer.valueOf(inLimit));
			statement.setObject(count++, Integer.valueOf(inOffset));
			List<Record> closestUsers = Database.getInstance().getMany(statement, inUserFactory, "user");
			// for each of the nearby users, calculate an estimated heading
			// and an estimated speed based on how far the user has moved
			// since the last check-in; the time between check-ins is not
			// validated here
			for(Record closestUserRecord : closestUsers)
			{
				User closestUser = (User)closestUserRecord;
				double otherLatitude = closestUser.getLatitude();
				double otherLongitude = closestUser.getLongitude();
				// get the bearing from where you are now to the user's
				// last known location
				double 	bearing = LocationUtilities.getBearingToDegrees(inLatitude, inLongitude, otherLatitude, otherLongitude);
				// The bearing runs from the given position toward the other user's latest location
				// and is added to the returned record.
				closestUser.put("bearing", bearing);
				// get the distance in feet from the closestUser's latest check-in
				// (the query set the distance in metres into "distance_metres")
				double distanceMetres = closestUser.validateDoubleProperty("distance_metres");
				// For example, 1000 metres becomes 3280.8399 feet.
				closestUser.put("distance_feet", distanceMetres * 3.2808399);
				// get the time since the users last check-in
				double 	velocityMPS = 0.0;
				double	velocityFPS = 0.0;
				// These casts expect Long and Double objects for those columns. If any previous
				// value is null, both velocities stay at 0.0.
				Long checkinTimestamp = (Long)closestUser.get("checkin_timestamp");
				Double otherPreviousLatitude = (Double)closestUser.get("previous_latitude");
				Double otherPreviousLongitude = (Double)closestUser.get("previous_longitude");
				Long previousCheckinTimestamp = (Long)closestUser.get("previous_checkin_timestamp");
				if(otherPreviousLatitude != null && otherPreviousLongitude != null && previousCheckinTimestamp != null)
				{
					long time = checkinTimestamp - previousCheckinTimestamp;
					// convert milliseconds to seconds
					time /= 1000;
					// Worked example: check-ins 90,500 ms apart give time 90 after the
					// whole-number division by 1000. If 180 metres separate the two positions,
					// velocityMPS is 2.0 and velocityFPS about 6.56. Gaps under 1000 ms truncate
					// to 0, and this check then leaves both velocities at 0.0 instead of dividing
					// by zero.
					if(time != 0)
					{
						// get the distance the user has travelled in the time
						// between his last two recorded positions
						double distance = LocationUtilities.getDistanceMetres(otherLatitude, otherLongitude, otherPreviousLatitude, otherPreviousLongitude);
						// get the velocity the user would have to have been 
						// travelling at in order to travel that distance in the
						// amount of time since the last check-in
						velocityMPS = distance / time;
						// 3.2808399 feet per second per metre per second
						velocityFPS = velocityMPS * 3.2808399;
					}
				}
				closestUser.put("velocity_mps", velocityMPS);
				closestUser.put("velocity_fps", velocityFPS);
			}
			return closestUsers;
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Counts all rows in users through Database.getInt.
	 */
	public static int getCount(Connection inConnection) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			statement = inConnection.prepareStatement("select count(*) from users");
			return Database.getInstance().getInt(statement);
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Returns a fresh User for "user" and null for any other type. validateForInsert and
	 * validateForUpdate pass this object as the factory for their lookups.
	 */
	@Override
	public Record	createRecord(String inRecordType)
	{
		Record record = null;
		if(inRecordType.equals("user"))
		{
			record = new User();
		}
		return record;
	}
	
	/**
	 * Returns the shared static map itself, so every User sees the same column names.
	 */
	public Map<String, Object> getColumnNames()
	{
		return sColumnNames;
	}
	
	public String getTableName()
	{
		return "users";
	}
	
	/**
	 * Adds create_date_string only when create_timestamp is set, using the default time zone from
	 * Calendar.getInstance(). MONTH is zero-based, hence the +1, and no field is zero-padded, so a
	 * time of 9:05:03 renders as "9:5:3".
	 */
	public void	adorn()
	{
		Long createTimestamp = (Long)get("create_timestamp");
		if(createTimestamp != null)
		{
			// create the time as "yyyy/mm/dd hh:mm:ss"
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(createTimestamp);
			String createDateString = "" + c.get(Calendar.YEAR) + "/"  + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
			put("create_date_string", createDateString);
		}
	}
	
	@Override
	public void	sanitise()
	{
		String login = getLogin();
		int atIndex = login.indexOf('@');
		if(atIndex > 0) login = login.substring(0, atIndex);
		put("login", login);
		
		// strip out the fields we shouldn't share
		remove("password");
		remove("email");
		remove("is_admin");
		remove("payments_user_id");
		remove("confirmation_token");
		remove("confirmed");
	}
	
	/**
	 * Checks run in this order, and the first failure throws XNeutrinoServer naming the problem:
	 * login present and well formed, screen_name defaulted to login, login clash, password and
	 * email for non-service users, then email format and clash. A clash counts only when the
	 * existing user has the same service or both have none, so login "ann" may exist once as a
	 * password user and once for each service.
	 */
	protected void validateForInsert(Connection inConnection) throws Exception
	{
		// get the fields they might have set arbitrarily
		String login = (String)get("login");
		String screenName = (String)get("screen_name");
		String service = (String)get("service");
		String password = (String)get("password");
		String email = (String)get("email");
		
		// first, validate user login
		if(login == null || login.length() == 0) throw new XNeutrinoServer("missingField", "login");
		if(!validateLogin(login)) throw new XNeutrinoServer("invalidField", "login");
		
		// default screen name to login
		if(screenName == null || screenName.length() == 0)
		{
			put("screen_name", login);
		}
		
		// check that no one has the same user login or email address
		User duplicate = getByLogin(inConnection, login, this);
		if(duplicate != null)
		{
			String	duplicateService = (String)duplicate.get("service");
			// Under that rule, null and null clash and "x" and "x" clash, but null and "x" do not.
			if((duplicateService == null && service == null)
				|| (duplicateService != null && service != null && duplicateService.equals(service)))
			{
				throw new XNeutrinoServer("duplicateLogin", login);
			}
		}
		
		// if not creating a service user, the user must provide a password
		// and email address
		if(service == null)
		{
			// Service users may omit password and email; all others must supply both.
			if(password == null || password.length() == 0) throw new XNeutrinoServer("missingField", "password");
			if(email == null || email.length() == 0) throw new XNeutrinoServer("missingField", "email");
		}
		
		// Any supplied email is checked for format and uniqueness, even for service users.
		if(email != null && email.length() > 0)
		{
			if(!NeutrinoUtilities.validateEmail(email)) throw new XNeutrinoServer("invalidField", "email");
			duplicate = getByEmail(inConnection, email, this);
			if(duplicate != null)
			{
				String	duplicateService = (String)duplicate.get("service");
				if((duplicateService == null && service == null)
					|| (duplicateService != null && service != null && duplicateService.equals(service)))
				{
					throw new XNeutrinoServer("duplicateEmail", email);
				}
			}
		}
	}
	
	/**
	 * Works like validateForInsert but for an existing record. The id is required, login is
	 * validated only when present, and password is not required. A matching login or email is
	 * allowed when it belongs to the record with the same id.
	 */
	protected void validateForUpdate(Connection inConnection) throws Exception
	{
		// get the fields they might have set arbitrarily
		Object id = get("id");
		String login = (String)get("login");
		String screenName = (String)get("screen_name");
		String service = (String)get("service");
		String email = (String)get("email");
		
		// check inputs
		if(id == null) throw new XNeutrinoServer("invalidField", "id");
		if(login != null && login.length() > 0 && !validateLogin(login)) throw new XNeutrinoServer("invalidField", "login");
		
		// set defaults as in insert
		// default screen name to login
		if(screenName == null || screenName.length() == 0)
		{
			put("screen_name", login);
		}
		
		// check for these values with anyone else
		User duplicate = getByLogin(inConnection, login, this);
		if(duplicate != null)
		{
			String	duplicateService = (String)duplicate.get("service");
			if((duplicateService == null && service == null)
				|| (duplicateService != null && service != null && duplicateService.equals(service)))
			{
				// there is a duplicate, but if it's the same record as the one
				// we're trying to update, that's okay
				Object duplicateID = duplicate.get("id");
				if(!id.equals(duplicateID))
				{
					throw new XNeutrinoServer("duplicateLogin", login);
				}
			}
		}
		
		if(email != null && email.length() > 0)
		{
			if(!NeutrinoUtilities.validateEmail(email)) throw new XNeutrinoServer("invalidField", "email");
			duplicate = getByEmail(inConnection, email, this);
			if(duplicate != null)
			{
				String	duplicateService = (String)duplicate.get("service");
				if((duplicateService == null && service == null)
					|| (duplicateService != null && service != null && duplicateService.equals(service)))
				{
					// there is a duplicate, but if it's the same record as the one
					// we're trying to update, that's okay
					Object duplicateID = duplicate.get("id");
					if(!id.equals(duplicateID))
					{
						throw new XNeutrinoServer("duplicateEmail", email);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the stored Double, or null when no latitude is set.
	 */
	public Double 	getLatitude()
	{
		return (Double)get("latitude");
	}
	
	public Double 	getLongitude()
	{
		return (Double)get("longitude");
	}
	
	public String	getLogin()
	{
		return (String)get("login");
	}
	
	/**
	 * Returns false when is_admin is absent or holds anything other than a Boolean.
	 */
	public boolean	isAdmin()
	{
		boolean	isAdmin = false;
		Object isAdminObject = get("is_admin");
		if(isAdminObject != null && isAdminObject instanceof Boolean)
		{
			isAdmin = ((Boolean)isAdminObject).booleanValue();
		}
		return isAdmin;
	}
	
	/**
	 * Accepts only non-empty strings whose characters are letters, digits, '-', '_', '.' or '@';
	 * Character.isLetterOrDigit admits non-ASCII letters too. For example, "ann.b-2" passes, while
	 * "ann b" stops at the space and fails.
	 */
	private boolean	validateLogin(String inLogin)
	{
		// make sure it's letters, digits, '-', '_', '.' and '@' only
		boolean loginOK = (inLogin != null && inLogin.length() > 0);
		if(loginOK)
		{
			for(int i = 0; i < inLogin.length(); ++i)
			{
				char ch = inLogin.charAt(i);
				loginOK = (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.' || ch == '@');
				if(!loginOK)
				{
					break;
				}
			}
		}
		return loginOK;
	}
	
	/**
	 * Maps each field name to its column name, which here is always the same text. The map is
	 * built once in the static block and shared by every User through getColumnNames.
	 */
	static	protected	Map<String, Object>	sColumnNames = null;
	
	static
	{
		sColumnNames = new HashMap<String, Object>();
		sColumnNames.put("id", "id");
		sColumnNames.put("login", "login");
		sColumnNames.put("password", "password");
		sColumnNames.put("email", "email");
		sColumnNames.put("is_admin", "is_admin");
		sColumnNames.put("screen_name", "screen_name");
		sColumnNames.put("service", "service");
		sColumnNames.put("service_user_id", "service_user_id");
		sColumnNames.put("profile_image_url", "profile_image_url");
		sColumnNames.put("payments_user_id", "payments_user_id");
		sColumnNames.put("confirmation_token", "confirmation_token");
		sColumnNames.put("confirmed", "confirmed");
		sColumnNames.put("create_timestamp", "create_timestamp");
		sColumnNames.put("latitude", "latitude");
		sColumnNames.put("longitude", "longitude");
		sColumnNames.put("accuracy_metres", "accuracy_metres");
		sColumnNames.put("location_name", "location_name");
		sColumnNames.put("checkin_timestamp", "checkin_timestamp");
		sColumnNames.put("previous_latitude", "previous_latitude");
		sColumnNames.put("previous_longitude", "previous_longitude");
		sColumnNames.put("previous_accuracy_metres", "previous_accuracy_metres");
		sColumnNames.put("previous_location_name", "previous_location_name");
		sColumnNames.put("previous_checkin_timestamp", "previous_checkin_timestamp");
	}
}

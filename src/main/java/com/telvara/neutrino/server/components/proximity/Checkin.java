/*
 * Stores check-in records and runs SQL queries on the checkins table, sometimes joined to users,
 * over a Connection the caller supplies. Query results go through Database.getMany with a
 * RecordFactory the caller picks. The three proximity queries compute a haversine great-circle
 * distance inside SQL from the same three bound values (latitude, latitude, longitude), then bind
 * limit and offset, so each page comes back nearest first. The instance getters read typed columns
 * from the record. Every static method closes its statement in finally, but the connection stays
 * open for the caller to manage.
 */
package com.telvara.neutrino.server.components.proximity;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Checkin extends Record
{
	public Checkin()
	{
	}
	
	/**
	 * Deletes all check-ins for the given user. The row count from executeUpdate is ignored, so
	 * the caller cannot tell zero matches from many.
	 */
	public static void deleteByUserID(
		Connection inConnection,
		int inUserID)
	throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{
			StringBuilder sqlBuilder = new StringBuilder ("delete from checkins where user_id = ?");
			statement = inConnection.prepareStatement (sqlBuilder.toString());
			
      int count = 1;
      statement.setObject (count++, inUserID);
      statement.executeUpdate();
		}
		finally
		{
			// Runs whether or not the update threw, so the statement is not left open; the
			// connection itself is not closed here.
			Database.close (statement);
		}
	}
	
	/**
	 * Returns one page of check-ins ordered by distance from the given point, nearest first, each
	 * row carrying the computed value in an extra column named distance.
	 */
	public static List<Record> getClosest (
		Connection inConnection,
		double inLatitude,
		double inLongitude,
		int inOffset,
		int inLimit,
		RecordFactory inCheckinFactory)
	throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append ("select checkins.*,");
			// The first and third placeholders are subtracted from each row's latitude and
			// longitude, and the second goes into the cosine of the caller's latitude, so the bind
			// order below must follow this text. The 3956 factor only scales the result and does
			// not change the ordering.
			sqlBuilder.append (" 3956 * 2 * asin (sqrt (power (sin ((? - checkins.latitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) + cos (? * pi () / 180)");
			sqlBuilder.append (" * cos (checkins.latitude * pi() / 180)");
			sqlBuilder.append (" * power (sin ((? - checkins.longitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) ))");
			sqlBuilder.append (" as distance FROM checkins order by distance asc limit ? offset ?");
			String sql = sqlBuilder.toString();
			
			statement = inConnection.prepareStatement (sql);
      
			int count = 1;
			statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLongitude);
      
      // Limit is bound before offset because the SQL reads "limit ? offset ?", the reverse of the
      // parameter list. With offset 20 and limit 10 the call returns the 21st to 30th nearest
      // rows.
      statement.setInt (count++, inLimit);
      statement.setInt (count++, inOffset);
      
			return Database.getInstance().getMany (statement, inCheckinFactory, "checkin");
		}
		finally
		{
			Database.close (statement);
		}
	}
	
	/**
	 * Returns user ids only, ranking each user by the distance of that user's nearest check-in,
	 * since min is taken per group. Users with no check-ins drop out of the join.
	 */
	public static List<Record> getClosestUserIDs (
		Connection inConnection,
		double inLatitude,
		double inLongitude,
		int inOffset,
		int inLimit,
		RecordFactory inUserFactory)
	throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append ("select users.id from users, checkins where checkins.user_id = users.id group by users.id");
			sqlBuilder.append (" order by min(3956 * 2 * asin (sqrt (power (sin ((? - checkins.latitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) + cos (? * pi () / 180)");
			sqlBuilder.append (" * cos (checkins.latitude * pi() / 180)");
			sqlBuilder.append (" * power (sin ((? - checkins.longitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) ))) asc limit ? offset ?");
			String sql = sqlBuilder.toString();
			
			statement = inConnection.prepareStatement (sql);
      
			int count = 1;
			statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLongitude);
      
      statement.setInt (count++, inLimit);
      statement.setInt (count++, inOffset);
      
			return Database.getInstance().getMany (statement, inUserFactory, "user");
		}
		finally
		{
			Database.close (statement);
		}
	}
	
	/**
	 * Works like getClosestUserIDs but selects full user rows plus a distance column holding each
	 * user's nearest check-in distance, so a user with three check-ins appears once.
	 */
	public static List<Record> getClosestUsers (
		Connection inConnection,
		double inLatitude,
		double inLongitude,
		int inOffset,
		int inLimit,
		RecordFactory inUserFactory)
	throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append ("select users.*,");
			sqlBuilder.append (" min(3956 * 2 * asin (sqrt (power (sin ((? - checkins.latitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) + cos (? * pi () / 180)");
			sqlBuilder.append (" * cos (checkins.latitude * pi() / 180)");
			sqlBuilder.append (" * power (sin ((? - checkins.longitude)");
			sqlBuilder.append (" * pi () / 180 / 2), 2) )))");
			sqlBuilder.append (" as distance FROM checkins, users where checkins.user_id = users.id group by users.id");
			sqlBuilder.append (" order by distance asc limit ? offset ?");
			String sql = sqlBuilder.toString();
			
			statement = inConnection.prepareStatement (sql);
      
			int count = 1;
			statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLatitude);
      statement.setDouble (count++, inLongitude);
      
      statement.setInt (count++, inLimit);
      statement.setInt (count++, inOffset);
      
			return Database.getInstance().getMany (statement, inUserFactory, "user");
		}
		finally
		{
			Database.close (statement);
		}
	}
	
	/**
	 * Pages through one user's check-ins, newest checkin_timestamp first; limit is bound before
	 * offset to match the SQL order.
	 */
	public static List<Record> getRecentByUser (
		Connection inConnection,
		int inUserID,
		int inOffset,
		int inLimit,
		RecordFactory inCheckinFactory)
	throws Exception
	{
		PreparedStatement statement = null;
		
		try
		{
			statement = inConnection.prepareStatement (
				"select * from checkins where user_id = ? order by checkin_timestamp desc limit ? offset ?");
			
			int count = 1;
			statement.setInt (count++, inUserID);
			statement.setInt (count++, inLimit);
			statement.setInt (count++, inOffset);
			
			return Database.getInstance().getMany (statement, inCheckinFactory, "checkin");
		}
		finally
		{
			Database.close (statement);
		}
	}
	
	/**
	 * Returns the shared static map itself, so any change made through it is seen by every
	 * Checkin.
	 */
	public Map<String, Object> getColumnNames()
	{
		return sColumnNames;
	}
	
	public String getTableName()
	{
		return "checkins";
	}
	
	/**
	 * Passes 0.0 to validateDoubleProperty as the default value.
	 */
	public double getLatitude()
	{
		return validateDoubleProperty ("latitude", 0.0);
	}
	
	public double getLongitude()
	{
		return validateDoubleProperty ("longitude", 0.0);
	}
	
  /**
   * Builds a new Location on every call from the current latitude and longitude.
   */
  public Location getLocation()
  {
    return new Location (getLatitude(), getLongitude());
	}
	
	public String getLocationName()
	{
		return (String) get ("location_name");
	}
	
	public long getTimestamp()
	{
		return validateLongProperty ("checkin_timestamp", 0l);
	}
	
	/**
	 * Integer division by 1000 truncates, so a stored timestamp of 1999 gives 1; the long result
	 * is boxed into a Long.
	 */
	public Long getTimestampSeconds()
	{
		return getTimestamp() / 1000;
	}
	
	// Ivars -----------------------------------------------------
	protected static Map<String, Object> sColumnNames = null;
	
	static
	{
		// Each key maps to its own name; besides the columns the getters read, the map also lists
		// id, user_id and accuracy_metres.
		sColumnNames = new HashMap<String, Object>();
		sColumnNames.put ("id", "id");
		sColumnNames.put ("user_id", "user_id");
		sColumnNames.put ("latitude", "latitude");
		sColumnNames.put ("longitude", "longitude");
		sColumnNames.put ("accuracy_metres", "accuracy_metres");
    sColumnNames.put ("location_name", "location_name");
		sColumnNames.put ("checkin_timestamp", "checkin_timestamp");
	}
}

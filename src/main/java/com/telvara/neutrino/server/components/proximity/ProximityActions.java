/*
 * Records location checkins for the session user and reports other users' positions and movement
 * relative to that user. checkin inserts a Checkin row, then moves the user's current location
 * fields into previous_* fields before overwriting and saving them. closestusers asks
 * User.getClosestUsers for records near the user's stored coordinates and sanitises each one.
 * status takes the two most recent checkins of the user and of each neighbour, derives velocity,
 * heading, distance and approaching/receding labels, then calls findIntersections to project
 * straight-line paths forward and estimate a meeting point and time. Every action reads the
 * session user, request parameters and database connection through the controller given to the
 * constructor.
 */
package com.telvara.neutrino.server.components.proximity;

import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.components.users.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProximityActions 
{	
	/**
	 * The controller is used by every action, so it must be non-null before any action is called.
	 */
	public ProximityActions( NeutrinoControllerPremium inController )
	{
		controller = inController;
	}
	
	/**
	 * Latitude and longitude go through validateDoubleParameter, while accuracy defaults to 50.0
	 * and location name to "unknown" when absent; the updated user is returned.
	 */
	public User checkin() throws Exception
	{
		User user = controller.getSessionUser();

		Double        latitude        = controller.validateDoubleParameter( "latitude" );
		Double        longitude       = controller.validateDoubleParameter( "longitude" );
		Float         accuracyMetres  = controller.validateFloatParameter( "accuracy_metres", 50.0f );
		String        locationName    = controller.validateStringParameter( "location_name", "unknown" );
		// One timestamp is taken so the checkin row and the user's checkin_timestamp hold the same
		// value.
		long          now             = System.currentTimeMillis();
		
		Checkin checkin = new Checkin();
		checkin.put( "user_id", user.get( "id" ) );
		checkin.put( "latitude", latitude );
		checkin.put( "longitude", longitude );
		checkin.put( "accuracy_metres", accuracyMetres );
		checkin.put( "location_name", locationName );
		checkin.put( "checkin_timestamp", now );
		
		// The checkin is inserted before the user is touched, so if the insert throws, the user
		// record is left unchanged.
		checkin.insert( controller.getConnection() );

		// The current values must be copied to previous_* before being overwritten below;
		// reversing the two blocks would make every previous field equal the new one.
		user.put( "previous_latitude", user.get( "latitude" ) );
		user.put( "previous_longitude", user.get( "longitude" ) );
		user.put( "previous_accuracy_metres", user.get( "accuracy_metres" ) );
		user.put( "previous_location_name", user.get( "location_name" ) );
		user.put( "previous_checkin_timestamp", user.get( "checkin_timestamp" ) );
		
		user.put( "latitude", latitude );
		user.put( "longitude", longitude );
		user.put( "accuracy_metres", accuracyMetres );
		user.put( "location_name", locationName );
		user.put( "checkin_timestamp", now );

		// Both the previous and current fields are persisted in this single update.
		user.update( controller.getConnection() );
		
		return user;
	}
	
	public List< Record > closestusers() throws Exception
	{		
		User user = controller.getSessionUser();
		
		Double latitude  = user.getLatitude();
		Double longitude = user.getLongitude();
			
		// When the user has no stored latitude or longitude, an empty list is returned rather than
		// null.
		List< Record > closestUsers = null;
		if ( latitude != null && longitude != null )
		{
			// Defaults to 20 results when max_results is not supplied.
			int maxResults = controller.getIntegerParameter( "max_results", 20 );
			closestUsers = User.getClosestUsers( controller.getConnection(), latitude, longitude, user.getID(), 0, maxResults, controller );
			
			for ( Record closestUser : closestUsers )
			{
				// Each returned record is sanitised in place before the list leaves this method.
				closestUser.sanitise();
			}
		}
		else
		{
			closestUsers = new ArrayList< Record >();
		}
		
		return closestUsers;		
	}
	
	/**
	 * The map holds velocity_fps and heading only when the user has two checkins, and usersphere
	 * only when the user has at least one.
	 */
	public Map< String, Object > status() throws Exception
	{
		User user = controller.getSessionUser();
		
		Map< String, Object > status = new HashMap< String, Object >();
		
		// get the user's two most recent checkins
		
		Iterator< Record > userCheckins = Checkin.getRecentByUser( controller.getConnection(), user.getID(), 0, 2, controller ).iterator();
		// The first record returned is treated as the most recent and the second as the one before
		// it; either is null when fewer exist.
		Checkin lastUserCheckin        = ( Checkin )( userCheckins.hasNext() ? userCheckins.next() : null );
		Checkin penultimateUserCheckin = ( Checkin )( userCheckins.hasNext() ? userCheckins.next() : null );
		
		// A non-null penultimate checkin implies a non-null last one, since both come from the
		// same iterator in order.
		if ( penultimateUserCheckin != null )
		{
			status.put( "velocity_fps", LocationUtilities.getVelocityFPS( penultimateUserCheckin, lastUserCheckin ) );
			status.put( "heading", LocationUtilities.getBearingToDegrees( penultimateUserCheckin, lastUserCheckin ) );
		}
		
		if ( lastUserCheckin != null )
		{
			// Neighbour search and all distances use the user's latest checkin, not the location
			// fields stored on the user.
			double userLatitude  = lastUserCheckin.getLatitude();
			double userLongitude = lastUserCheckin.getLongitude();
			
			List< Map< String, Object > > usersphere = new ArrayList< Map< String, Object > >();
			
			for ( Record neighbourRecord : Checkin.getClosestUserIDs( controller.getConnection(), userLatitude, userLongitude, 0, 10, controller ) )
			{
				// Each record from getClosestUserIDs is cast to User, so that method must return
				// User instances.
				User neighbour = ( User )neighbourRecord;
				
				Iterator< Record > neighbourCheckins  = Checkin.getRecentByUser( controller.getConnection(), neighbour.getID(), 0, 2, controller ).iterator();
				Checkin lastNeighbourCheckin          = ( Checkin )( neighbourCheckins.hasNext() ? neighbourCheckins.next() : null );
				Checkin penultimateNeighbourCheckin   = ( Checkin )( neighbourCheckins.hasNext() ? neighbourCheckins.next() : null );
				
				// Neighbours without any checkin are left out of the usersphere.
				if ( lastNeighbourCheckin != null )
				{
					Map< String, Object > userMap = new HashMap< String, Object >();

					userMap.put( "user_id", neighbour.get( "id" ) );
					userMap.put( "latitude", lastNeighbourCheckin.getLatitude() );
					userMap.put( "longitude", lastNeighbourCheckin.getLongitude() );
					userMap.put( "locationName", lastNeighbourCheckin.get( "location_name" ) );
					userMap.put( "locationTimestamp", lastNeighbourCheckin.getTimestamp() );
	
					double currentDistanceFeet = LocationUtilities.getDistanceFeet( lastNeighbourCheckin.getLatitude(), lastNeighbourCheckin.getLongitude(), userLatitude, userLongitude );
					userMap.put( "distance_feet", currentDistanceFeet );
					
					// Bearing is measured from the user's latest checkin toward the neighbour's
					// latest one.
					userMap.put( "bearing_degrees", LocationUtilities.getBearingToDegrees( lastUserCheckin, lastNeighbourCheckin ) );
				
					// has neighbour's distance changed? (e.g. approaching or receding?)
					if ( penultimateNeighbourCheckin == null )
					{
						userMap.put( "passive_movement", "static" );					
					}
					else
					{
						double neighbourVelocityFPS = LocationUtilities.getVelocityFPS( penultimateNeighbourCheckin, lastNeighbourCheckin );
						userMap.put( "velocity_fps", neighbourVelocityFPS );
						
						double heading = LocationUtilities.getBearingToDegrees( penultimateNeighbourCheckin, lastNeighbourCheckin );
						userMap.put( "heading_degrees", heading );
						
						// Passive movement compares the neighbour's previous and current distance
						// to the user's current spot, so it reflects only the neighbour's motion:
						// 300 feet then 200 feet gives "approaching".
						double penultimateNeighbourDistanceFeet = LocationUtilities.getDistanceFeet( penultimateNeighbourCheckin.getLatitude(), penultimateNeighbourCheckin.getLongitude(), userLatitude, userLongitude );
						
						if ( currentDistanceFeet < penultimateNeighbourDistanceFeet )
						{
							userMap.put( "passive_movement", "approaching" );					
						}
						else if ( currentDistanceFeet > penultimateNeighbourDistanceFeet )
						{
							userMap.put( "passive_movement", "receding" );																
						}
						else
						{
							userMap.put( "passive_movement", "static" );										
						}
					}
					
					// compare user's previous distance from neighbour with the current distance
					if ( penultimateUserCheckin == null )
					{
						userMap.put( "active_movement", "static" );					
					}
					else
					{
						// Active movement compares the user's previous position with the
						// neighbour's current one, reflecting only the user's motion: 500 feet
						// before and 400 now gives "approaching".
						double penultimateUserDistanceFeet = LocationUtilities.getDistanceFeet( penultimateUserCheckin.getLocation(), lastNeighbourCheckin.getLocation() );
						
						if ( currentDistanceFeet < penultimateUserDistanceFeet )
						{
							userMap.put( "active_movement", "approaching" );					
						}
						else if ( currentDistanceFeet > penultimateUserDistanceFeet )
						{
							userMap.put( "active_movement", "receding" );																
						}
						else
						{
							userMap.put( "active_movement", "static" );										
						}					
					}
					
					// find an intersection with this user if possible and insert into userMap
					findIntersections( userMap, lastUserCheckin, penultimateUserCheckin, lastNeighbourCheckin, penultimateNeighbourCheckin );
					
					// put this user in the usersphere
					usersphere.add( userMap );
				}
			}
			
			status.put( "usersphere", usersphere );
		}
		
		return status;
		
	}
	
	/**
	 * Adds intersection_* keys to the map when a plausible future meeting point is found, and
	 * otherwise leaves the map untouched; the branch depends on which of the two parties has a
	 * previous checkin.
	 */
	private static void findIntersections( Map< String, Object > outUserMap, Checkin inLastUserCheckin, Checkin inPenultimateUserCheckin, Checkin inLastNeighbourCheckin, Checkin inPenultimateNeighbourCheckin )
	{
		Location intersection = null;
		
		Line neighbourLine = null;
		Line userLine      = null;
		
		// Neither party has a direction, so the user's own position counts as the meeting point
		// when both are within 50 feet.
		if ( inPenultimateUserCheckin == null )
		{
			if ( inPenultimateNeighbourCheckin == null )
			{
				double distance = LocationUtilities.getDistanceFeet( inLastUserCheckin.getLocation(), inLastNeighbourCheckin.getLocation() );
				if ( distance < 50.0 )
				{
					intersection = inLastUserCheckin.getLocation();
				}
			}
			else
			{
				// Only the neighbour has a direction: the closest point on the neighbour's path to
				// the user is used, rejected at 50 feet or more.
				neighbourLine = new Line( inLastNeighbourCheckin.getLocation(), inPenultimateNeighbourCheckin.getLocation() );
				intersection = neighbourLine.getClosestPointTo( inLastUserCheckin.getLocation() );
				
				double distance = LocationUtilities.getDistanceFeet( inLastUserCheckin.getLocation(), intersection );
				if ( distance >= 50.0 )
				{
					System.err.println( "intersection rejected due to distance" );
					intersection = null;
				}
			}
		}
		else	
		{
			if ( inPenultimateNeighbourCheckin == null )
			{
				// Only the user has a direction: the closest point on the user's path to the
				// neighbour is used, rejected when more than 50 feet away.
				userLine = new Line( inLastUserCheckin.getLocation(), inPenultimateUserCheckin.getLocation() );
				intersection = userLine.getClosestPointTo( inLastNeighbourCheckin.getLocation() );
				
				double distance = LocationUtilities.getDistanceFeet( inLastNeighbourCheckin.getLocation(), intersection );
				if ( distance > 50.0 )
				{
					System.err.println( "intersection rejected due to distance" );
					intersection = null;
				}
			}
			else
			{
				userLine      = new Line( inLastUserCheckin.getLocation(), inPenultimateUserCheckin.getLocation() );
				neighbourLine = new Line( inLastNeighbourCheckin.getLocation(), inPenultimateNeighbourCheckin.getLocation() );
				
				// Both have a direction, so the crossing point of the two paths is used; when
				// getIntersection gives null nothing is reported.
				intersection = userLine.getIntersection( neighbourLine );
			}
		}
		
		if ( intersection != null )
		{
			boolean future = true;
			
			// The ahead-of-motion check is applied only to parties whose path line was built,
			// since a party without a previous checkin has no direction.
			if ( userLine != null )
			{
				future = isPointInFuture( intersection, inLastUserCheckin, inPenultimateUserCheckin );
			}
			
			if ( future && neighbourLine != null )
			{
				future = isPointInFuture( intersection, inLastNeighbourCheckin, inPenultimateNeighbourCheckin );
			}
			
			if ( future )
			{
				long userIntersectionTime = 0L;
				double userDistance = LocationUtilities.getDistanceFeet( inLastUserCheckin.getLocation(), intersection );
				if ( inPenultimateUserCheckin != null )
				{
					double userVelocity = LocationUtilities.getVelocityFPS( inPenultimateUserCheckin, inLastUserCheckin );
					if ( userVelocity > 0.0 )
					{
						// Seconds to arrive are distance over speed, truncated to whole seconds,
						// then converted to milliseconds after the last checkin: 600 feet at 4 fps
						// gives 150 s, so 150000 ms is added.
						userIntersectionTime = ( long )( userDistance / userVelocity );
						userIntersectionTime *= 1000L;
						userIntersectionTime += inLastUserCheckin.getTimestamp();
					}
				}
				
				long neighbourIntersectionTime = 0L;
				double neighbourDistance = LocationUtilities.getDistanceFeet( inLastNeighbourCheckin.getLocation(), intersection );
				if ( inPenultimateNeighbourCheckin != null )
				{
					double neighbourVelocity = LocationUtilities.getVelocityFPS( inPenultimateNeighbourCheckin, inLastNeighbourCheckin );
					if ( neighbourVelocity > 0.0 )
					{
						neighbourIntersectionTime = ( long )( neighbourDistance / neighbourVelocity );
						neighbourIntersectionTime *= 1000L;
						neighbourIntersectionTime += inLastNeighbourCheckin.getTimestamp();
					}
				}
				
				boolean report = true;
				
				// Both times stay zero when neither party has positive speed, so there is nothing
				// to time and the point is dropped.
				if ( userIntersectionTime == 0 && neighbourIntersectionTime == 0 )
				{
					// reject
					report = false;
				}
				else if ( userIntersectionTime > 0 && neighbourIntersectionTime > 0 )
				{
					// compare the two intersection times (milliseconds): both must get there within a minute
					long timeDelta = Math.abs( userIntersectionTime - neighbourIntersectionTime );
					// Only applies when both times are set: arrivals at 120000 and 170000 ms
					// differ by 50000, under 60000, so the point is kept. If only one time is set,
					// report stays true.
					if ( timeDelta < 60000L )
					{
						// good
						report = true;
					}
					else
					{
						System.err.println( "intersection rejected due to timing" );
						report = false;
					}
				}
				
				if ( report )
				{
					outUserMap.put( "intersection_latitude",  Double.toString( intersection.getLatitude() ) );
					outUserMap.put( "intersection_longitude", Double.toString( intersection.getLongitude() ) );
					// Values are stored as strings, and the distance given is the user's distance
					// to the point.
					outUserMap.put( "intersection_distance",  Double.toString( userDistance ) );	

					// The user's arrival time is preferred; the neighbour's is used only when the
					// user has none.
					if ( userIntersectionTime > 0 )
					{
						outUserMap.put( "intersection_time",  new Date( userIntersectionTime ) );
					}
					else if ( neighbourIntersectionTime > 0 )
					{
						outUserMap.put( "intersection_time",  new Date( neighbourIntersectionTime ) );
					}
				}
			}
			else
			{
				System.err.println( "rejecting intersection due to it being in the past!" );
			}
		}
	}
	
	/**
	 * Direction is taken separately per axis from the penultimate to the last checkin, and the
	 * point must lie at or beyond the last checkin on both: last latitude 10.0 after 9.0 means
	 * increasing, so 10.5 passes and 9.5 fails. An unchanged coordinate counts as increasing.
	 */
	private static boolean isPointInFuture( Location inLocation, Checkin inLastCheckin, Checkin inPenultimateCheckin )
	{
		boolean future = false;
		
		if ( inLastCheckin.getLatitude() >= inPenultimateCheckin.getLatitude() )
		{
			future = inLocation.getLatitude() >= inLastCheckin.getLatitude();
		}
		else
		{
			future = inLocation.getLatitude() < inLastCheckin.getLatitude();
		}

		if ( future )
		{
			if ( inLastCheckin.getLongitude() >= inPenultimateCheckin.getLongitude() )
			{
				future = inLocation.getLongitude() >= inLastCheckin.getLongitude();
			}
			else
			{
				future = inLocation.getLongitude() < inLastCheckin.getLongitude();
			}
		}
		
		return future;
	}
	
	/**
	 * Set only by the constructor and shared by all three actions.
	 */
	private NeutrinoControllerPremium controller = null;
}

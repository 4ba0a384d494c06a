/*
 * Provides static spherical-earth helpers for latitude and longitude given in degrees: initial
 * bearing, great-circle distance in feet or metres, and speed between two timed check-ins. Each
 * distance method converts to radians and multiplies the central angle from getDistance by an
 * earth radius. The Checkin and Location overloads only unpack coordinates and delegate.
 */
package com.telvara.neutrino.server.components.proximity;

public class LocationUtilities
{
	/**
	 * Returns the initial bearing from the first point toward the second, in degrees clockwise
	 * from north.
	 */
	public static double getBearingToDegrees (
		double inFromLatitude,
		double inFromLongitude,
		double inToLatitude,
		double inToLongitude)
	{
		double deltaLongitude = Math.toRadians (inToLongitude - inFromLongitude);

		double fromLat = Math.toRadians (inFromLatitude);
		double toLat = Math.toRadians (inToLatitude);

		double y = Math.sin (deltaLongitude) * Math.cos (toLat);
		double x = Math.cos (fromLat) * Math.sin (toLat) -
							 Math.sin (fromLat) * Math.cos (toLat) * Math.cos (deltaLongitude);
		double bearing = Math.toDegrees (Math.atan2 (y, x));
		// atan2 gives -180 to 180 degrees; adding 360 to negative values maps the result into 0 up
		// to 360, so -90 becomes 270.
		if (bearing < 0.0)
		{
			bearing = 360.0 + bearing;
		}
		
		return bearing;
	}
	
	public static double getBearingToDegrees (Checkin inPoint1, Checkin inPoint2)
	{
		return getBearingToDegrees (
			inPoint1.getLatitude(), inPoint1.getLongitude(),
			inPoint2.getLatitude(), inPoint2.getLongitude());
	}
	
	// Central angle between the two points (spherical law of cosines);
	// expects and returns radians.
	public static double getDistance (
		double inLatitude1,
		double inLongitude1,
		double inLatitude2,
		double inLongitude2)
	{
		// rounding can take the cosine of (nearly) equal points just past 1
		double angle = Math.acos (Math.min (1.0,
			Math.sin (inLatitude1) * Math.sin (inLatitude2) +
			Math.cos (inLatitude1) * Math.cos (inLatitude2) *
			Math.cos (inLongitude2 - inLongitude1)));

		return angle;
	}
	
	public static double getDistanceFeet (
		double inLatitude1,
		double inLongitude1,
		double inLatitude2,
		double inLongitude2)
	{
		// Multiplying the central angle in radians by the radius gives the arc length in feet.
		double earthRadiusInFeet = 20925524.9;
		return
			getDistance (Math.toRadians (inLatitude1), Math.toRadians (inLongitude1),
				Math.toRadians (inLatitude2), Math.toRadians (inLongitude2)) *
			earthRadiusInFeet;
	}
	
	public static double getDistanceFeet (
		Checkin inPoint1,
		double inLatitude2,
		double inLongitude2)
	{
		return getDistanceFeet (
			inPoint1.getLatitude(), inPoint1.getLongitude(), inLatitude2, inLongitude2);
	}
	
	public static double getDistanceFeet (Checkin inPoint1, Checkin inPoint2)
	{
		return getDistanceFeet (
			inPoint1.getLatitude(), inPoint1.getLongitude(),
			inPoint2.getLatitude(), inPoint2.getLongitude());
	}
	
  public static double getDistanceFeet (Location inPoint1, Location inPoint2)
  {
    return getDistanceFeet (
                            inPoint1.getLatitude(), inPoint1.getLongitude(),
                            inPoint2.getLatitude(), inPoint2.getLongitude());
  }
  
	public static double getDistanceMetres (
		double inLatitude1,
		double inLongitude1,
		double inLatitude2,
		double inLongitude2)
	{
		// The radius is 6371 km written in metres, applied by the same arc-length rule as
		// getDistanceFeet.
		double earthRadiusInMetres = 6371 * 1000;
		return
			getDistance (Math.toRadians (inLatitude1), Math.toRadians (inLongitude1),
				Math.toRadians (inLatitude2), Math.toRadians (inLongitude2)) *
			earthRadiusInMetres;
	}
	
	public static double getVelocityFPS (Checkin inFromPoint, Checkin inToPoint)
	{
		double feet = getDistanceFeet (inFromPoint, inToPoint);
		// The difference uses timestamps truncated by getTimestampSeconds. It is negative when
		// inToPoint is earlier, and points less than a second apart can give 0.
		long seconds = inToPoint.getTimestampSeconds() - inFromPoint.getTimestampSeconds();
		double velocity = 0.0;
		// A zero interval returns 0.0 instead of dividing by zero.
		if (seconds != 0)
		{
			velocity = feet / seconds;
		}
		
		return velocity;
	}
	
	public static double getVelocityMPH (Checkin inFromPoint, Checkin inToPoint)
	{
		// Multiplies feet per second by 3600 seconds per hour and divides by 5280 feet per mile,
		// so 88 fps gives 60 mph.
		return getVelocityFPS (inFromPoint, inToPoint) * 60 * 60 / 5280;
	}
}

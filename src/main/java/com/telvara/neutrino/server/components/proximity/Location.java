package com.telvara.neutrino.server.components.proximity;

/**
 * Holds a latitude and longitude pair in degrees, fixed at construction, and measures the distance
 * in feet to another point through LocationUtilities.
 */
public class Location
{
  public Location (double inLatitude, double inLongitude)
  {
		latitude = inLatitude;
    longitude = inLongitude;
  }
  
	public double getDistanceFeet (double inLatitude, double inLongitude)
	{
		return LocationUtilities.getDistanceFeet (latitude, longitude, inLatitude, inLongitude);
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	private double latitude = 0.0;
	private double longitude = 0.0;
}

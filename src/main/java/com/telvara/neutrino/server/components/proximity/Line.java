/*
 * Models a straight line y = slope * x + constant on a flat plane, with longitude as x and
 * latitude as y. A line is built either from a slope and constant or from two locations. It can
 * find where it meets another line, the foot of the perpendicular from a point, and how far a
 * point lies from it, all in degree units.
 */
package com.telvara.neutrino.server.components.proximity;

public class Line
{
  public Line (double inSlope, double inConstant)
  {
		slope = inSlope;
		constant = inConstant;
  }
  
  /**
   * Slope is the latitude change over the longitude change. For example, last (lat 2, lon 1) and
   * penultimate (lat 0, lon 0) give slope 2 and constant 2 - 2*1 = 0.
   */
  public Line (Location inLastLocation, Location inPenultimateLocation)
  {
    double deltaX =  (inLastLocation.getLongitude() - inPenultimateLocation.getLongitude());
    double deltaY = (inLastLocation.getLatitude() - inPenultimateLocation.getLatitude());
    
		slope = deltaY / deltaX;
		constant = inLastLocation.getLatitude() - (slope * inLastLocation.getLongitude());
  }
  
	public String toString()
	{
		return "y = " + slope + "x + " + constant;
	}
	
  public Location getClosestPointTo (Location inLocation)
  {
    // The slopes of perpendicular lines multiply to -1, so the perpendicular through inLocation
    // meets this line at its closest point.
    double perpendicularSlope = -1.0 / slope;
    double perpendicularConstant = inLocation.getLatitude() - (perpendicularSlope * inLocation.getLongitude());
    
    Line perpendicularLine = new Line (perpendicularSlope, perpendicularConstant);
    return getIntersection (perpendicularLine);
  }
  
  public double getDistanceFromPoint (double inLatitude, double inLongitude)
  {
		double Ax = inLongitude;
		double Ay = inLatitude;
		double B = slope;
		double C = constant;
		return Math.abs (B * Ax - Ay + C) / Math.sqrt (Math.pow (B, 2) + 1);
  }
  
	public Location getIntersection (Line inLine)
	{
		// Both lines are rewritten as -slope*x + y = constant and solved by Cramer's rule. For y =
		// 2x and y = -x + 3 the determinant is -3, which gives longitude 1 and latitude 2.
		double A1 = 0.0 - slope;
		double B1 = 1.0;
		double C1 = constant;
		double A2 = 0.0 - inLine.slope;
		double B2 = 1.0;
		double C2 = inLine.constant;
		
		double longitude = ((C1 * B2) - (B1 * C2)) / ((A1 * B2) - (B1 * A2));
		// A zero determinant with a nonzero numerator means equal slopes with different constants,
		// which are parallel lines, so null is returned and the infinite quotient is dropped.
		if (((A1 * B2) - (B1 * A2)) == 0 &&
				((C1 * B2) - (B1 * C2)) != 0)
		{
			return null;
		}

		double latitude = ((A1 * C2) - (C1 * A2)) / ((A1 * B2) - (B1 * A2));
		if (((A1 * B2) - (B1 * A2)) == 0 &&
				((A1 * C2) - (C1 * A2)) != 0)
		{
			return null;
		}
		
		return new Location (latitude, longitude);
	}
	
	public double getConstant()
	{
		return constant;
	}
	
	public double getSlope()
	{
		return slope;
	}
	
	private double constant = 0.0;
	private double slope = 0.0;
}

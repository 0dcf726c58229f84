/*
 * Plain holder of seven public fields with no methods.
 */
package com.calrania.sanguoagez;

public class GprsDara {
	public int InfoType;
	public String GpsTime;
	public double Speed;
	public int Latitude;
	public int Longitude;
	public double High;
	public double Direct;
}

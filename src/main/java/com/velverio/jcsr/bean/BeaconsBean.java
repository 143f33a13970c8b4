/*
 * Holds one beacon's record: its id and name, the uuid, major and minor that identify its signal,
 * and its position, radius and rssi. It is a plain holder of getters and setters with no logic.
 */
package com.velverio.jcsr.bean;

public class BeaconsBean
{
	private String _id;
	public String name;
	private String uuid;
	private int major;
	private int minor;
	/**
	 * The position has setters only and is read straight from these public fields.
	 */
	public double longitude;
	public double latitude;
	/**
	 * Kept as a string, exactly as set.
	 */
	private String radius;
	private int rssi;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public int getMajor()
	{
		return major;
	}

	public void setMajor(int major)
	{
		this.major = major;
	}

	public int getMinor()
	{
		return minor;
	}

	public void setMinor(int minor)
	{
		this.minor = minor;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setRadius(String radius)
	{
		this.radius = radius;
	}

	/**
	 * The signal strength at which the beacon counts as found.
	 */
	public int getRssi()
	{
		return rssi;
	}

	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}
}

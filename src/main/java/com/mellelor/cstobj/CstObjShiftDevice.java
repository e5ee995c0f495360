/*
 * Describes the device a shift was recorded on: its type, OS name and version, IP address and
 * coordinates. fromJson reads the flat string fields, with "" when one is missing, and reads
 * coordinates from an optional nested "location" object. Without that object the coordinates stay
 * 0.0.
 */
package com.mellelor.cstobj;

import org.json.JSONObject;

public class CstObjShiftDevice extends CstObjParrent {

	protected String type;
	protected String os;
	protected String osVersion;
	protected String ip;
	protected double latitude;
	protected double longitude;
	
	public CstObjShiftDevice() {
		this("", "", "", "", 0.0, 0.0);
	}
	
	public CstObjShiftDevice(String type, String os, String osVersion, String ip, double latitude, double longitude) {
		this.type = type;
		this.os = os;
		this.osVersion = osVersion;
		this.ip = ip;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Returns null for null input. CstObjShift.fromJson then stores that null as its device.
	 */
	public static CstObjShiftDevice fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		CstObjShiftDevice result = new CstObjShiftDevice();
		result.setType(o.optString("type", ""));
		result.setOs(o.optString("os", ""));
		result.setOsVersion(o.optString("os_ver", ""));
		result.setIp(o.optString("ip", ""));
		
		JSONObject jsonLocation = o.optJSONObject("location");
		if (jsonLocation != null) {
			// Each coordinate falls back to 0.0 on its own, so a location with only "lat" keeps
			// longitude 0.0.
			result.setLatitude(jsonLocation.optDouble("lat", 0.0));
			result.setLongitude(jsonLocation.optDouble("lng", 0.0));
		}
		
		return result;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setOs(String os) {
		this.os = os;
	}
	
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	public void setType(String type) {
		this.type = type;
	}
}

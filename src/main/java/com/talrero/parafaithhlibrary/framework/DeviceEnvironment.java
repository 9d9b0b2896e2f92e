/*
 * Reads the Wi-Fi MAC address once, at construction, and keeps it upper-cased without colons as
 * the device's MAC id.
 */
package com.talrero.parafaithhlibrary.framework;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Reads the device's identity when built: its MAC id, the Wi-Fi MAC address without separators.
 */
public class DeviceEnvironment
{
	public class DeviceEnvironmentException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public DeviceEnvironmentException(String excepMessage)
		{
			super(excepMessage);
		}
	}

	private String macId;
	private int appId;

	public DeviceEnvironment(Context context) throws DeviceEnvironmentException
	{
		try
		{
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			// A null or empty address counts as a failure, like any exception in the lookup.
			if (Utilities.isNullOrEmpty(macAddress))
				throw new Exception("MAC address not available");
			// For example, "a4:5e:60:1b:2c:3d" becomes "A45E601B2C3D".
			macId = macAddress.replace(":", "").toUpperCase();
		}
		catch (Exception e)
		{
			// Every failure surfaces as one DeviceEnvironmentException whose message keeps the
			// cause's text after a fixed prefix.
			throw new DeviceEnvironmentException("Reading the device failed. " + e.getMessage());
		}
	}

	public String getMacId()
	{
		return macId;
	}

	public void setAppId(int appId, Activity activity)
	{
		this.appId = appId;
	}
}

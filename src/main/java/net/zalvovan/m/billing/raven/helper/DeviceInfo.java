/*
 * Immutable holder for a locale country, a culture (language) code and a device id, all set once
 * in the constructor and read through getters.
 */
package net.zalvovan.m.billing.raven.helper;

/**
 * The device's locale country and language, and its id.
 */
public class DeviceInfo
{
	private String		mDeviceContry;
	private String		mCultureCode;
	private String		mDeviceUDID;
	
	public DeviceInfo( String deviceContry, String cultureCode, String deviceUDID )
	{
		mDeviceContry	= deviceContry;
		mCultureCode	= cultureCode;
		// This may be null, as when only the locale has been read.
		mDeviceUDID		= deviceUDID;
	}
	
	public String getDeviceContry()
	{
		return mDeviceContry;
	}
	
	public String getCultureCode()
	{
		return mCultureCode;
	}
	
	public String getDeviceUDID()
	{
		return mDeviceUDID;
	}
}

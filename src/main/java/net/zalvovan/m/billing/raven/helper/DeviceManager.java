package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class DeviceManager
{
	/**
	 * Returns the dotted IPv4 address of the first non-loopback interface, or "" when there is none.
	 */
	public static String getLocalIpAddress()
	{
		try
		{
			for ( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) )
			{
				for ( InetAddress address : Collections.list( ni.getInetAddresses() ) )
				{
					if ( !address.isLoopbackAddress() && address instanceof Inet4Address )
					{
						return address.getHostAddress();
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * The country and language of the device's locale.
	 */
	public static DeviceInfo getDeviceLocaleInfo( Context context )
	{
		Locale locale = context.getResources().getConfiguration().getLocales().get( 0 );
		
		return new DeviceInfo( locale.getCountry(), locale.getLanguage(), null );
	}
	
	/**
	 * The locale together with the device's Android id.
	 */
	public static DeviceInfo getDeviceInfo( Context context )
	{
		DeviceInfo localeInfo = getDeviceLocaleInfo( context );
		String udid = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		
		return new DeviceInfo( localeInfo.getDeviceContry(), localeInfo.getCultureCode(), udid );
	}
}

/*
 * Static helpers: an MD5 hex digest, string and int lookups in the application's manifest
 * meta-data, a short toast, an installed-package check, and first-index searches for a digit or a
 * letter. generateTransactionId builds a numeric id of at most 18 digits from the clock, a random
 * fraction and the local IP from DeviceManager. It uses indexOfLetterWithException to find where
 * the digits of the random fraction end.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

public class Utility
{
	static final String	TAG		= "Utility";

	/**
	 * Returns a 32-character lowercase hex string, or "" if MD5 or UTF-8 is unavailable. A null
	 * argument throws from getBytes.
	 */
	public static String generateMD5Encoding( String string )
	{
		try 
		{
			MessageDigest algorithm = MessageDigest.getInstance( "MD5" );
			byte messageDigest[] = algorithm.digest( string.getBytes( "UTF-8" ) );
 
			StringBuilder sb = new StringBuilder( messageDigest.length * 2 );
		
			for ( byte byteData : messageDigest )
			{
				// Pads single-digit bytes so each byte gives exactly two characters: 0x0A becomes
				// "0a", not "a".
				if ( ( byteData & 0xFF ) < 0x10 )
				{
					sb.append( "0" );
				}
				sb.append( Integer.toHexString( byteData & 0xFF ) );
			}
			return sb.toString();
		} 
		catch ( NoSuchAlgorithmException e )
		{
			return "";
		}
		catch ( UnsupportedEncodingException e )
		{
			return "";
		}
	}
	
	public static String getMetaData( Context context, String key )
	{
		try 
		{
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo( context.getPackageName(),
					PackageManager.GET_META_DATA );

			Bundle metaData	= appinfo.metaData;
			
			if ( null == metaData )
			{
				Log.d( TAG, "metaData is null. Unable to get meta data for " + key );
				return null;
			}
			// Returns null both when the key is absent and when its value is not a string.
			return metaData.getString( key );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String getIntMetaData( Context context, String key )
	{
		try
		{
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo( context.getPackageName(),
					PackageManager.GET_META_DATA );

			Bundle metaData	= appinfo.metaData;
			
			if ( null == metaData )
			{
				Log.d( TAG, "metaData is null. Unable to get meta data for " + key );
				return null;
			}
			
			// An absent key makes getInt return 0, so this yields "0", not null. Null means no
			// meta-data or a failed package lookup.
			return Integer.toString( metaData.getInt( key ) );
		} 
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		return null;
	}
	
	public static void showToast( Context context, String message )
	{
		Toast.makeText( context, message, Toast.LENGTH_SHORT ).show();
	}
	
	public static boolean isPackageInstalled( Context context, String pkgName )
	{
		PackageManager						mPm				= context.getPackageManager();

		for ( ApplicationInfo app : mPm.getInstalledApplications( PackageManager.GET_UNINSTALLED_PACKAGES ) )
		{
			if ( app.packageName.equals( pkgName ) )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the index of the first digit, or the string length when there is none (0 for null or
	 * empty), so a result equal to the length means not found.
	 */
	public static int indexOfDigit( String str )
	{
		int			index			= 0;
		
		if ( str != null && str.length() > 0 )
		{
			for ( char c : str.toCharArray() )
			{
				if ( Character.isDigit( c ) )
				{
					return index;
				}
				index++;
			}
		}
		
		return index;
	}
	
	
	// Character
	public static int indexOfLetter( String str )
	{
		int			index			= 0;
		
		if ( str != null && str.length() > 0 )
		{
			for ( char c : str.toCharArray() )
			{
				if ( Character.isLetter( c ) )
				{
					return index;
				}
				index++;
			}
		}
		
		return index;
	}
	
	/**
	 * Same as indexOfLetter, but the given character is skipped even when it is a letter.
	 */
	public static int indexOfLetterWithException( String str, char exception )
	{
		int			index			= 0;
		
		if ( str != null && str.length() > 0 )
		{
			for ( char c : str.toCharArray() )
			{
				if ( c != exception )
				{
					if ( Character.isLetter( c ) )
					{
						return index;
					}
				}
				index++;
			}
		}
		
		return index;
	}
	
	/**
	 * Concatenates "9" with three six-digit fields and a five-digit random field, then parses the
	 * result as a long. If any step throws, it falls back to "9" plus the 14-digit time plus a
	 * random three-digit number.
	 */
	public static long generateTransactionId()
	{
		long		transactionid		= 0;
		
		Date 		date				= new Date();
		String 		timestamp			= Long.toString( date.getTime() );
		String		rand				= Double.toString( Math.random() );
		String		ip					= DeviceManager.getLocalIpAddress();
		
		try
		{
			String timestampHead;
			String timestampTail;
			
			// For a 13-digit time such as 1700000123456, head is "170000" and tail is "123456".
			// Shorter times use the whole string for both.
			if ( timestamp.length() > 8 )
			{
				// timestamp (in milliseconds) is longer than 8 digits
				timestampHead		= timestamp.substring( 0, 6 );
				timestampTail		= timestamp.substring( timestamp.length() - 6, timestamp.length() );
			}
			else
			{
				timestampHead		= timestamp.substring( 0, timestamp.length() );
				timestampTail		= timestamp.substring( 0, timestamp.length() );
			}
			
			timestampHead	= String.format( "%06d", Integer.parseInt( timestampHead ) );
			timestampTail	= String.format( "%06d", Long.parseLong( timestampTail ) );
			
			
			// Takes up to five digits after the point of Math.random's text. For "0.123456789",
			// rpoint is 2 and the search finds no letter, so it returns length 11. That gives 9
			// digits, capped at 5, so rval is "12345". For "1.2345E-4", 'E' at index 6 gives
			// "2345", padded to "02345".
			int			rpoint	= rand.indexOf( "." );
			rpoint		= rpoint > 0 ? rpoint + 1 : 0;
			int			rlength	= indexOfLetterWithException( rand, '.' );
			rlength		= ( rlength - rpoint > 5 ) ? 5 : rlength - rpoint;
			String		rval	= rand.substring( rpoint, rpoint + rlength );
			
			rval 		= String.format( "%05d", Long.parseLong( rval ) );
			
			
			long		ipInt;
			boolean		useIp		= false;
		
			if	( ip != null && ip.length() > 0 )
			{
				ip		= ip.replace( '.', '0' );
				ip		= ip.substring( ip.length() - 6, ip.length() );
				
				ipInt	= Long.parseLong( ip );
				
				if ( ipInt != 0 )
				{
					useIp = true;
					ip	= String.format( "%06d", ipInt );
				}
			}
			
			String timestampstring = "";
			
			// The result has 1+6+6+5 = 18 digits, which always fits in a long. The IP form uses
			// the time tail; the other uses the tail then the head.
			if ( useIp )
				timestampstring		= String.format( "9%s%s%s", ip, timestampTail, rval );
			else
				timestampstring		= String.format( "9%s%s%s", timestampTail, timestampHead, rval );
			
			timestampstring = timestampstring.length() > 18 ? timestampstring.substring( 0, 18 ) : timestampstring;
			timestampstring.replace( ' ', '0' );
			transactionid	= Long.parseLong( timestampstring );
		}
		catch ( Exception e )
		{
			// The fallback gives 1+14+3 = 18 digits. nextInt(999) yields 0 to 998.
			timestamp			= String.format( "%014d", date.getTime() );
			Random ran			= new Random();
			String timestampstring	= String.format( "9%s%03d", timestamp, ran.nextInt( 999 ) );
			
			timestampstring = timestampstring.length() > 18 ? timestampstring.substring( 0, 18 ) : timestampstring;
			timestampstring.replace( ' ', '0' );
			transactionid	= Long.parseLong( timestampstring );
		}
		return transactionid;
	}
}

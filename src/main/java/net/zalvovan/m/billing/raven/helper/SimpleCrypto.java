package net.zalvovan.m.billing.raven.helper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SimpleCrypto
{
	/**
	 * DES (ECB, PKCS5 padding) of the UTF-8 text under the first 8 bytes of the key, as uppercase hex.
	 */
	public static String DESEncrypt( String key, String text ) throws Exception
	{
		SecretKey secretKey = SecretKeyFactory.getInstance( "DES" ).generateSecret( new DESKeySpec( key.getBytes( "UTF-8" ) ) );
		Cipher cipher = Cipher.getInstance( "DES/ECB/PKCS5Padding" );
		cipher.init( Cipher.ENCRYPT_MODE, secretKey );
		byte[] encrypted = cipher.doFinal( text.getBytes( "UTF-8" ) );
		
		StringBuilder sb = new StringBuilder( encrypted.length * 2 );
		for ( byte b : encrypted )
		{
			sb.append( String.format( "%02X", b & 0xFF ) );
		}
		return sb.toString();
	}
}

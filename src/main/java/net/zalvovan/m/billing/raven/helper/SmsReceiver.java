/*
 * Receives SMS broadcasts and turns each PDU in the intent extras into an SmsMessage. For each
 * message whose originating address was registered through addCatchSender, it forwards that
 * address and the message body to the listener given at construction. While no sender is
 * registered, messages are logged but nothing is forwarded.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SmsReceiver extends BroadcastReceiver
{
	static final String 		TAG						= "SmsReceiver";
	static final String			ACTION					= "android.provider.Telephony.SMS_RECEIVED"; 
	
	private SmsReceiverListener	mListener;
	/**
	 * Matched by exact string equality against getOriginatingAddress, so the stored form must be
	 * the same as the address the network reports. Duplicates are kept but change nothing.
	 */
	private List<String>		mSender					= new ArrayList<String>();
	
	
	public SmsReceiver( SmsReceiverListener listener )
	{
		mListener		= listener;
	}
	
	public void addCatchSender( String sender )
	{
		mSender.add( sender );
	}
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		// Broadcasts with any other action are ignored, and a missing bundle or "pdus" extra ends
		// the call without a callback.
		if ( intent.getAction().equals( ACTION ) )
		{
			// Set incoming message	
			Bundle bundle = intent.getExtras();
			
			if( bundle == null ) return;
			
			Object[] objects = (Object[])bundle.get( "pdus" );
			
			if( objects == null ) return;
			
			SmsMessage []smses	= new SmsMessage[objects.length];
			
			for ( int i = 0; i < objects.length; i++ )
			{
				smses[i] = SmsMessage.createFromPdu( (byte[])objects[i] );
				
				Log.e( TAG, "NEW SMS " + i + "th" );
				
				// Each PDU is checked and forwarded on its own, so a long message split into
				// several parts reaches the listener as one call per part.
				if( mSender.size() > 0 )
				{
					if( mSender.contains( smses[i].getOriginatingAddress() ) )
					{
						mListener.onReceive( smses[i].getOriginatingAddress(), smses[i].getMessageBody() );
					}
				}
			}
		}	
	}	
}

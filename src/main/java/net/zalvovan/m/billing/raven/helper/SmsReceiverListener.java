/*
 * Callback for one SMS, given as its sender and message text.
 */
package net.zalvovan.m.billing.raven.helper;

public interface SmsReceiverListener
{
	public void onReceive( String sender, String message );
}

// Stand-in for the LG U+ app market in-app SDK's device helper (outside code that can't be had):
// getMDN gives the device's phone number as the telephony service reports it, "" when unknown or
// not permitted.
package com.feelingk.lguiab.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtil {

	public static String getMDN(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String mdn = tm == null ? null : tm.getLine1Number();
			return mdn == null ? "" : mdn;
		} catch (SecurityException e) {
			return "";
		}
	}
}

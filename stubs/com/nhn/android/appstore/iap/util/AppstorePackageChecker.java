// Stand-in for the N store's in-app payment SDK (outside code that can't be had): asks the
// PackageManager whether the store app is installed and whether it is older than this SDK needs.
package com.nhn.android.appstore.iap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppstorePackageChecker {

	public static final String APPSTORE_PACKAGE = "com.nhn.android.appstore";
	/** The oldest store app version this SDK works with. */
	public static final int MIN_VERSION_CODE = 100;

	private static PackageInfo storeApp(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(APPSTORE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isAppStoreInstalled(Context context) {
		return storeApp(context) != null;
	}

	public static boolean needAppstoreUpdate(Context context) {
		PackageInfo info = storeApp(context);
		return info != null && info.getLongVersionCode() < MIN_VERSION_CODE;
	}
}

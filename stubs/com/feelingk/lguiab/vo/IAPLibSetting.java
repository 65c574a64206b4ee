// Stand-in for the LG U+ app market in-app SDK's settings (outside code that can't be had): what
// LguIAPLibInit and lguIABpopPurchaseDlg are given; the stand-in reads the application id and the
// listener.
package com.feelingk.lguiab.vo;

import android.content.Context;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting {
	public final Context context;
	public final String appId;
	public final String arg2;
	public final String arg3;
	public final boolean arg4;
	public final LguIAPLib.OnClientListener listener;

	public IAPLibSetting(Context context, String appId, String arg2, String arg3, boolean arg4, LguIAPLib.OnClientListener listener) {
		this.context = context;
		this.appId = appId;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
		this.listener = listener;
	}
}

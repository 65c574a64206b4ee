// Stand-in for the olleh market in-app SDK's base Activity (outside code that can't be had): a
// store Activity registers its OnInAppListener with init() and asks for a purchase with
// purchase(appId, itemId). The store's answer comes through the listener on the main thread and is
// the "payment" hook, whose default answers not paid (OnError); a test may replace it.
package com.kt.olleh.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class KTInAppActivity extends Activity {

	/** The store's side of a purchase: answers it through the listener. */
	public interface Payment {
		void answer(String appId, String itemId, OnInAppListener listener);
	}

	/** Default answer: the purchase of the item was not completed. */
	public static final Payment NOT_PAID = new Payment() {
		public void answer(String appId, String itemId, OnInAppListener listener) {
			listener.OnError("9001", "purchase not completed: " + itemId + " (" + appId + ")");
		}
	};

	public static Payment payment = NOT_PAID;

	private OnInAppListener listener;

	public void init(OnInAppListener listener) {
		this.listener = listener;
	}

	public void purchase(final String appId, final String itemId) {
		final OnInAppListener target = listener;
		if (target == null) {
			throw new IllegalStateException("init(OnInAppListener) must come before purchase");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (appId == null || appId.length() == 0 || itemId == null || itemId.length() == 0) {
					target.OnError("9000", "appId and itemId are needed");
				} else {
					payment.answer(appId, itemId, target);
				}
			}
		});
	}
}

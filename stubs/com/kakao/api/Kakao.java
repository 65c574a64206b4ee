// Stand-in for the Kakao SDK (outside code that can't be had): a client for one app that opens the
// Kakao payment screen (PaymentActivity) for a result, so its answer comes back through the calling
// Activity's onActivityResult.
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Kakao {

	/** The request code the payment screen is started with. */
	public static final int PAYMENT_REQUEST_CODE = 2001;

	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		if (clientId == null || clientId.length() == 0 || clientSecret == null || clientSecret.length() == 0) {
			throw new IllegalArgumentException("client id and client secret are required");
		}
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	public void startPaymentActivity(Activity activity, String appId, String appKey, String accessToken,
			String itemId, String transactionId, String userNo) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra("client_id", clientId);
		intent.putExtra("redirect_uri", redirectUri);
		intent.putExtra("app_id", appId);
		intent.putExtra("app_key", appKey);
		intent.putExtra("access_token", accessToken);
		intent.putExtra("item_id", itemId);
		intent.putExtra("transaction_id", transactionId);
		intent.putExtra("user_no", userNo);
		activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
	}
}

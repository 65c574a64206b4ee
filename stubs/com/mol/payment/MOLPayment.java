// Stand-in for the MOL payment SDK (outside code that can't be had): a client for one application
// that checks a wallet payment or a payment query and hands it to `wallet`, then gives the wallet's
// answer to the listener on the main thread. The default wallet pays nothing: a payment ends with the
// customer cancelling, and a query finds no payment for the reference. A test may put its own wallet
// there. Result code "A10000" means success; the codes below are this stand-in's refusals.
package com.mol.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class MOLPayment {

	public static final int REQUEST_WALLET_PAY = 1;
	public static final int REQUEST_PAYMENT_QUERY = 2;

	/** The wallet service behind the SDK: answers a checked request with a result bundle. */
	public interface Wallet {
		Bundle pay(String applicationCode, String accessToken, Bundle request);

		Bundle query(String applicationCode, String accessToken, Bundle request);
	}

	public static final Wallet UNPAID = new Wallet() {
		@Override
		public Bundle pay(String applicationCode, String accessToken, Bundle request) {
			return result("A20001", "customer " + request.getString("customerId") + " canceled payment " + request.getString("referenceId"));
		}

		@Override
		public Bundle query(String applicationCode, String accessToken, Bundle request) {
			return result("A20002", "no payment for reference " + request.getString("referenceId"));
		}
	};

	public static Wallet wallet = UNPAID;

	/** Test mode only marks the answers' resultInfo; this stand-in never reaches a real wallet. */
	private static boolean testMode = false;

	private final String accessToken;
	private final String applicationCode;

	public MOLPayment(Context context, String accessToken, String applicationCode) {
		this.accessToken = accessToken;
		this.applicationCode = applicationCode;
	}

	public static void setTestMode(boolean on) {
		testMode = on;
	}

	static Bundle result(String code, String info) {
		Bundle b = new Bundle();
		b.putString("result", code);
		b.putString("resultInfo", info);
		return b;
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private void answer(final PaymentListener listener, final int requestCode, final Bundle answer) {
		if (testMode && answer.containsKey("resultInfo")) {
			answer.putString("resultInfo", "[test] " + answer.getString("resultInfo"));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onBack(requestCode, answer);
			}
		});
	}

	public void walletPay(Activity activity, Bundle inputData, PaymentListener listener) {
		Bundle answer;
		if (empty(accessToken) || empty(applicationCode)) {
			answer = result("A30001", "access token and application code are required");
		} else if (empty(inputData.getString("referenceId")) || inputData.getInt("amount") <= 0
				|| empty(inputData.getString("currencyCode"))) {
			answer = result("A30002", "reference, amount and currency are required");
		} else {
			answer = wallet.pay(applicationCode, accessToken, inputData);
		}
		answer(listener, REQUEST_WALLET_PAY, answer);
	}

	public void paymentQuery(Activity activity, Bundle inputData, PaymentListener listener, boolean showProgress) {
		Bundle answer;
		if (empty(accessToken) || empty(applicationCode)) {
			answer = result("A30001", "access token and application code are required");
		} else if (empty(inputData.getString("referenceId"))) {
			answer = result("A30002", "reference is required");
		} else {
			answer = wallet.query(applicationCode, accessToken, inputData);
		}
		answer(listener, REQUEST_PAYMENT_QUERY, answer);
	}
}

// Stand-in for the maker's NMPay payment module (outside code that can't be had): the Activity base
// that takes the application id and answers a payment request through the given listener on the
// main thread. A request without application id, product or account, or whose transaction id differs
// from its protocol's, fails with PARAMETER_ERROR; any other goes to `payment`, whose default is the
// user cancelling (USER_CANCELED, nothing paid). A test may put its own payment there. While a
// flashback payment waits for its answer it is recorded as pending for its application.
package net.zalvovan.m.billing.neptune.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.zalvovan.m.billing.neptune.listener.OnNMIAPListener;
import net.zalvovan.m.billing.neptune.protocol.ProtocolInformation;
import net.zalvovan.m.billing.neptune.refer.NMIAPResult;

public class NMIAPActivity extends Activity {

	/** The payment screen: answers one checked request through the listener. */
	public interface Payment {
		void pay(String applicationId, long transactionId, ProtocolInformation protocol, OnNMIAPListener listener);
	}

	public static final Payment CANCEL = new Payment() {
		@Override
		public void pay(String applicationId, long transactionId, ProtocolInformation protocol, OnNMIAPListener listener) {
			listener.onPurchase(new NMIAPResult(NMIAPResult.NMIAPResponse.USER_CANCELED,
					"payment of " + protocol.getProductId() + " canceled by user"), null);
		}
	};

	public static Payment payment = CANCEL;

	private static final String PENDING = "nmiap_flashback";

	private String applicationId;

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public void initializeIAP(String applicationId, boolean debuggable) {
		this.applicationId = applicationId;
	}

	public boolean isFlashbackTransaction(Context context, String applicationId) {
		return context.getSharedPreferences(PENDING, Context.MODE_PRIVATE).contains(applicationId);
	}

	public void purchase(final long transactionId, final ProtocolInformation protocol, final OnNMIAPListener listener) {
		final String appId = applicationId;
		final SharedPreferences pending = getSharedPreferences(PENDING, Context.MODE_PRIVATE);
		if (protocol.isFlashback() && !empty(appId)) {
			pending.edit().putLong(appId, transactionId).commit();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (empty(appId)) {
					listener.onPurchase(new NMIAPResult(NMIAPResult.NMIAPResponse.NOT_INITIALIZED, "initializeIAP was not called"), null);
					return;
				}
				pending.edit().remove(appId).commit();
				if (empty(protocol.getProductId()) || empty(protocol.getAccountSeq()) || protocol.getTransactionId() != transactionId) {
					listener.onPurchase(new NMIAPResult(NMIAPResult.NMIAPResponse.PARAMETER_ERROR,
							"product, account and one transaction id are required"), null);
				} else {
					payment.pay(appId, transactionId, protocol, listener);
				}
			}
		});
	}
}

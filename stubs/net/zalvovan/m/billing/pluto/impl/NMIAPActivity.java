// Stand-in for the maker's MSPay payment module (outside code that can't be had): the Activity base
// that is initialized with a store code and a listener, and answers through that listener on the main
// thread. Initialization succeeds for a non-empty store code. A payment request without product or
// platform, or for another store code than the one initialized, fails with PARAMETER_ERROR; any other
// goes to `payment`, whose default is the user cancelling (USER_CANCELED, nothing paid). A test may
// put its own payment there. While a flashback payment waits for its answer it is recorded as pending.
package net.zalvovan.m.billing.pluto.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import net.zalvovan.m.billing.pluto.listener.OnNMIAPListener;
import net.zalvovan.m.billing.pluto.protocol.ProtocolInformation;
import net.zalvovan.m.billing.pluto.refer.NMIAPResult;

public class NMIAPActivity extends Activity {

	/** The payment screen: answers one checked request through the listener. */
	public interface Payment {
		void pay(String storeCd, long transactionId, ProtocolInformation protocol, OnNMIAPListener listener);
	}

	public static final Payment CANCEL = new Payment() {
		@Override
		public void pay(String storeCd, long transactionId, ProtocolInformation protocol, OnNMIAPListener listener) {
			listener.onPurchase(new NMIAPResult(NMIAPResult.NMIAPResponse.USER_CANCELED,
					"payment of " + protocol.getProductId() + " canceled by user"), null);
		}
	};

	public static Payment payment = CANCEL;

	private static final String PENDING = "msiap_flashback";
	private static final String PENDING_KEY = "transactionId";

	private String storeCd;
	private OnNMIAPListener listener;

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void initializeIAP(Activity activity, final String storeCd, final OnNMIAPListener listener, boolean debuggable) {
		this.storeCd = storeCd;
		this.listener = listener;
		post(new Runnable() {
			@Override
			public void run() {
				if (empty(storeCd)) {
					listener.onInitialize(new NMIAPResult(NMIAPResult.NMIAPResponse.NOT_INITIALIZED, "store code is required"));
				} else {
					listener.onInitialize(new NMIAPResult(NMIAPResult.NMIAPResponse.RESPONSE_OK, "initialized for " + storeCd));
				}
			}
		});
	}

	public boolean isFlashbackTransaction(Context context) {
		return context.getSharedPreferences(PENDING, Context.MODE_PRIVATE).contains(PENDING_KEY);
	}

	public void purchase(final long transactionId, final ProtocolInformation protocol) {
		if (listener == null) {
			throw new IllegalStateException("initializeIAP was not called");
		}
		final OnNMIAPListener target = listener;
		final String initialized = storeCd;
		final SharedPreferences pending = getSharedPreferences(PENDING, Context.MODE_PRIVATE);
		if (protocol.isFlashback()) {
			pending.edit().putLong(PENDING_KEY, transactionId).commit();
		}
		post(new Runnable() {
			@Override
			public void run() {
				pending.edit().remove(PENDING_KEY).commit();
				if (empty(protocol.getProductId()) || empty(protocol.getPlatformCd()) || empty(protocol.getPlatformId())
						|| empty(initialized) || !initialized.equals(protocol.getStoreCd())) {
					target.onPurchase(new NMIAPResult(NMIAPResult.NMIAPResponse.PARAMETER_ERROR,
							"product, platform and the initialized store code are required"), null);
				} else {
					payment.pay(initialized, transactionId, protocol, target);
				}
			}
		});
	}
}

// Stand-in for the N store's in-app payment SDK (outside code that can't be had): the Activity base
// that takes the app code and IAP key, answers product-info requests from the store's catalogue and
// payment requests through the callbacks below, on the main thread. A payment for a known product at
// its catalogue price goes to `answer`, whose default is the store's not-paid outcome (the user
// cancels); a test may put its own answer there.
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NIAPActivity extends Activity {

	/** What the user does on the store's payment screen. */
	public interface PaymentAnswer {
		void answer(NIAPActivity screen, String appCode, String productCode, int price, String extraValue);
	}

	public static final PaymentAnswer CANCEL = new PaymentAnswer() {
		@Override
		public void answer(NIAPActivity screen, String appCode, String productCode, int price, String extraValue) {
			screen.onPaymentCanceled(new NIAPResult(json("productCode", productCode, "message", "payment canceled by user"), extraValue));
		}
	};

	public static PaymentAnswer answer = CANCEL;

	/** The products registered with the store: "appCode/productCode" to sell price. */
	public static final Map<String, Integer> catalogue = new HashMap<String, Integer>();

	private String appCode;
	private String iapKey;

	static String json(String... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put(pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	private boolean initialized() {
		return appCode != null && appCode.length() > 0 && iapKey != null && iapKey.length() > 0;
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	protected void initialize(String appCode, String iapKey) {
		this.appCode = appCode;
		this.iapKey = iapKey;
	}

	protected void requestProductInfos(final ArrayList<String> productCodes) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!initialized()) {
					onError(new NIAPResult(json("code", "NOT_INITIALIZED", "message", "app code or IAP key missing"), null));
					return;
				}
				try {
					JSONArray valid = new JSONArray();
					JSONArray invalid = new JSONArray();
					for (String code : productCodes) {
						Integer price = catalogue.get(appCode + "/" + code);
						if (price == null) {
							invalid.put(code);
						} else {
							valid.put(new JSONObject().put("productCode", code).put("sellPrice", price.intValue()));
						}
					}
					onReceivedProductInfos(new NIAPResult(new JSONObject().put("valid", valid).put("invalid", invalid).toString(), null));
				} catch (JSONException e) {
					onError(new NIAPResult(json("code", "EXCEPTION", "message", e.toString()), null));
				}
			}
		});
	}

	protected void requestPayment(final String productCode, final int price, final String extraValue) {
		post(new Runnable() {
			@Override
			public void run() {
				Integer listed = catalogue.get(appCode + "/" + productCode);
				if (!initialized()) {
					onError(new NIAPResult(json("code", "NOT_INITIALIZED", "message", "app code or IAP key missing"), extraValue));
				} else if (listed == null || listed.intValue() != price) {
					onError(new NIAPResult(json("code", "INVALID_PRODUCT", "message", productCode + " is not sold at " + price), extraValue));
				} else {
					answer.answer(NIAPActivity.this, appCode, productCode, price, extraValue);
				}
			}
		});
	}

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onError(NIAPResult result);
}

// Stand-in for T-Store's in-app payment SDK (outside code that can't be had): it takes the payment
// request and the item_use command that TStoreIAP sends and answers each through the caller's
// RequestCallback on the main thread. A payment is never completed here: the store's answer is
// the "payment" hook, whose default answers not paid (a test may replace it). item_use acts on the
// products this store has seen paid for in this process and refuses the others.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {

	public interface RequestCallback {
		void onResponse(IapResponse packet);

		void onError(String reqid, String code, String msg);
	}

	/** The store's side of a payment: gives the answer body for the request's parameters. */
	public interface Payment {
		String answer(Map<String, String> request);
	}

	/** Default answer: the payment was not completed. Codes other than "0000" are failures. */
	public static final Payment NOT_PAID = new Payment() {
		public String answer(Map<String, String> request) {
			return result("9001", "payment not completed: product_id=" + request.get("product_id")
					+ " appid=" + request.get("appid") + " tid=" + request.get("tid"), null);
		}
	};

	public static Payment payment = NOT_PAID;

	/** Products paid for, by application id. */
	private static final Map<String, Set<String>> paid = new HashMap<String, Set<String>>();
	private static int lastRequestId = 0;

	private Context context;

	private IapPlugin(Context context) {
		this.context = context;
	}

	public static IapPlugin getPlugin(Context context, String mode) {
		if (context == null || !("release".equals(mode) || "development".equals(mode))) {
			throw new IllegalArgumentException("context and mode (release/development) are needed");
		}
		return new IapPlugin(context);
	}

	public void exit() {
		context = null;
	}

	/** params: "key=value" pairs joined by '&' (appid, product_id, tid, ...). */
	public Bundle sendPaymentRequest(String params, final RequestCallback callback) {
		if (context == null || params == null) {
			return null;
		}
		final Map<String, String> request = new HashMap<String, String>();
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				request.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return answerLater(new Runnable() {
			public void run() {
				String body = payment.answer(request);
				try {
					JSONObject result = new JSONObject(body).getJSONObject("result");
					if ("0000".equals(result.optString("code"))) {
						paidProducts(request.get("appid")).add(request.get("product_id"));
					}
				} catch (JSONException e) {
					// the caller judges a body that is not JSON
				}
				callback.onResponse(new IapResponse(body));
			}
		}, nextRequestId());
	}

	/** json: {"method":"item_use","param":{"appid":..,"product_id":[..]}}. */
	public Bundle sendCommandRequest(String json, final RequestCallback callback) {
		if (context == null || json == null) {
			return null;
		}
		final String reqId = nextRequestId();
		String body;
		try {
			JSONObject command = new JSONObject(json);
			JSONObject param = command.getJSONObject("param");
			if (!"item_use".equals(command.optString("method"))) {
				body = result("9003", "unknown method: " + command.optString("method"), null);
			} else {
				Set<String> owned = paidProducts(param.optString("appid"));
				JSONArray ids = param.optJSONArray("product_id");
				StringBuilder missing = new StringBuilder();
				for (int i = 0; ids != null && i < ids.length(); i++) {
					if (!owned.contains(ids.getString(i))) {
						missing.append(missing.length() > 0 ? "," : "").append(ids.getString(i));
					}
				}
				if (ids == null || ids.length() == 0 || missing.length() > 0) {
					body = result("9002", "not purchased: " + missing, null);
				} else {
					for (int i = 0; i < ids.length(); i++) {
						owned.remove(ids.getString(i));
					}
					body = result("0000", "used " + ids.length() + " item(s)", ids);
				}
			}
		} catch (JSONException e) {
			final String msg = e.getMessage();
			return answerLater(new Runnable() {
				public void run() {
					callback.onError(reqId, "9004", "bad command: " + msg);
				}
			}, reqId);
		}
		final String answer = body;
		return answerLater(new Runnable() {
			public void run() {
				callback.onResponse(new IapResponse(answer));
			}
		}, reqId);
	}

	private static String result(String code, String message, JSONArray product) {
		try {
			JSONObject result = new JSONObject().put("code", code).put("message", message)
					.put("txid", "").put("receipt", "").put("product", product == null ? new JSONArray() : product);
			return new JSONObject().put("result", result).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized Set<String> paidProducts(String appid) {
		Set<String> set = paid.get(appid);
		if (set == null) {
			set = new HashSet<String>();
			paid.put(appid, set);
		}
		return set;
	}

	private static synchronized String nextRequestId() {
		return "req-" + (++lastRequestId);
	}

	private static Bundle answerLater(Runnable answer, String reqId) {
		new Handler(Looper.getMainLooper()).post(answer);
		Bundle bundle = new Bundle();
		bundle.putString("req.id", reqId);
		return bundle;
	}
}

// Stand-in for the maker's MSPay payment module (outside code that can't be had): a paid purchase
// as the module reports it.
package net.zalvovan.m.billing.pluto.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class NMIAPPurchase {

	private final String productId;
	private final String transactionIdOnMarket;
	private final String signature;

	public NMIAPPurchase(String productId, String transactionIdOnMarket, String signature) {
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.signature = signature;
	}

	public String getProductId() {
		return productId;
	}

	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}

	public String getSignature() {
		return signature;
	}

	public static JSONObject getJSONObject(NMIAPPurchase purchase) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("productId", purchase.productId);
		json.put("transactionIdOnMarket", purchase.transactionIdOnMarket);
		json.put("signature", purchase.signature);
		return json;
	}
}
